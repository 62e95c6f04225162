/*
 * Reports and changes the auto-pull setting, in two ways: map-returning status, set and toggle for
 * callers that want a response object, and a toggle that answers in chat. Availability needs both
 * StorageAutoPuller.supported() and StorageIndexerMod.strutrAapeInstalled(). When it is
 * unavailable or the repository is null, status reports enabled false with an empty target map,
 * and set and toggle leave the repository untouched. Each map-returning method ends by rebuilding
 * status, so the response shows the state after any change.
 */
package dev.nick.invsearch.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Status and toggle controls for the auto puller, which requires StrutrAape.
 */
final class StorageAutoPullControls {
    private StorageAutoPullControls() {
    }

    static boolean available() {
        return StorageAutoPuller.supported() && StorageIndexerMod.strutrAapeInstalled();
    }

    /**
     * LinkedHashMap keeps the keys in insertion order. Each value is published under plain,
     * camelCase and snake_case names with identical values, so readers using any of these
     * spellings see the same data. activeAutoPullTargets is called once for each of its two keys.
     */
    static Map<String, Object> status(StorageRepository repository) {
        Map<String, Object> response = new LinkedHashMap<>();
        boolean available = available();
        boolean enabled = available && repository != null && repository.autoPullHighlightedEnabled();
        response.put("available", available);
        response.put("autoPullAvailable", available);
        response.put("auto_pull_available", available);
        response.put("strutrAapeInstalled", StorageIndexerMod.strutrAapeInstalled());
        response.put("strutraape_installed", StorageIndexerMod.strutrAapeInstalled());
        response.put("enabled", enabled);
        response.put("autoPullHighlightedEnabled", enabled);
        response.put("auto_pull_highlighted_enabled", enabled);
        response.put("activeTargets", available && repository != null ? repository.activeAutoPullTargets() : Map.of());
        response.put("active_targets", available && repository != null ? repository.activeAutoPullTargets() : Map.of());
        return response;
    }

    static Map<String, Object> set(StorageRepository repository, boolean enabled) {
        if (available() && repository != null) {
            repository.setAutoPullHighlightedEnabled(enabled);
        }
        return status(repository);
    }

    static Map<String, Object> toggle(StorageRepository repository) {
        // The && chain short-circuits, so the repository is only changed when auto pull is
        // available and the repository exists.
        boolean enabled = available() && repository != null && repository.setAutoPullHighlightedEnabled(!repository.autoPullHighlightedEnabled());
        return status(repository);
    }

    /**
     * Checks the repository, then StrutrAape, then version support, in that order. The first check
     * that fails sends a yellow chat message and stops. On success the flag is flipped, and the
     * message reports the value the repository returns rather than the requested one.
     */
    static void toggle(Minecraft minecraft) {
        StorageRepository repository = StorageIndexerMod.repository();
        if (repository == null) {
            send(minecraft, Component.literal("[InvSearch] Storage index is not ready yet.").withStyle(ChatFormatting.YELLOW));
            return;
        }
        if (!StorageIndexerMod.strutrAapeInstalled()) {
            send(minecraft, Component.literal("[InvSearch] Auto pull needs StrutrAape to be installed.").withStyle(ChatFormatting.YELLOW));
            return;
        }
        if (!StorageAutoPuller.supported()) {
            send(minecraft, Component.literal("[InvSearch] Auto pull is unavailable on this Minecraft version.").withStyle(ChatFormatting.YELLOW));
            return;
        }
        boolean enabled = repository.setAutoPullHighlightedEnabled(!repository.autoPullHighlightedEnabled());
        send(minecraft, Component.literal("[InvSearch] Auto pull highlighted items is ").withStyle(ChatFormatting.GREEN)
                .append(Component.literal(enabled ? "on" : "off").withStyle(enabled ? ChatFormatting.AQUA : ChatFormatting.GRAY)));
    }

    private static void send(Minecraft minecraft, Component message) {
        ClientUi.sendSystemMessage(minecraft, message);
    }
}
