/*
 * Hides the storage container the player is looking at. It first checks that the repository,
 * player and level exist. It then resolves the targeted block to its canonical container position,
 * records that position as hidden for the current world scope, and reports the outcome in chat.
 * Each early exit sends a yellow message.
 */
package dev.nick.invsearch.storage;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

final class StorageContainerVisibility {
    private StorageContainerVisibility() {
    }

    /**
     * Returns 1 only when the repository reports a new hide and 0 on every other path, including
     * "already hidden".
     */
    static int hideTargetedContainer(Minecraft client) {
        StorageRepository repository = StorageIndexerMod.repository();
        if (repository == null || client.player == null || client.level == null) {
            feedback(client, "Storage index is not ready yet.", ChatFormatting.YELLOW);
            return 0;
        }

        // Rejects anything other than a block hit of type BLOCK on a loaded storage container,
        // such as a miss or an entity hit.
        if (!(client.hitResult instanceof BlockHitResult hitResult)
                || hitResult.getType() != HitResult.Type.BLOCK
                || !StorageContainerTargets.isLoadedStorageContainer(client, hitResult.getBlockPos())) {
            feedback(client, "Look at a storage container to hide it.", ChatFormatting.YELLOW);
            return 0;
        }

        // The canonical position makes a double chest hidden under one key, whichever half was
        // targeted.
        BlockPos pos = StorageContainerTargets.canonicalPosition(client, hitResult.getBlockPos());
        StorageChestScanner.WorldScope world = StorageChestScanner.worldScope(client);
        if (world == null) {
            feedback(client, "Storage index is not ready yet.", ChatFormatting.YELLOW);
            return 0;
        }

        boolean changed = repository.hideContainer(
                world.key(),
                world.name(),
                client.level.dimension().identifier().toString(),
                pos.getX(),
                pos.getY(),
                pos.getZ(),
                StorageContainerTargets.blockId(client, pos)
        );
        feedback(
                client,
                changed
                        ? "Hidden container at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()
                        + ". Restore it in Hidden Containers."
                        : "That container is already hidden.",
                changed ? ChatFormatting.AQUA : ChatFormatting.YELLOW
        );
        return changed ? 1 : 0;
    }

    /**
     * Prefixes every message with "[InvSearch]" and sends nothing when no player exists.
     */
    private static void feedback(Minecraft client, String text, ChatFormatting color) {
        if (client.player != null) {
            ClientUi.sendSystemMessage(
                    client,
                    Component.literal("[InvSearch] " + text).withStyle(color)
            );
        }
    }
}
