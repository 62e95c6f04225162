/*
 * Connects the storage indexer's client side to Fabric. At startup it registers key mappings, the
 * invsearch and InvS command trees, an end-of-tick handler and a block-use listener. When
 * StorageIndexerMod.strutrAapeInstalled() is true it also adds extra hotkeys, material commands
 * and a crafting-screen button. Each client tick runs the chest scanner, a dashboard link
 * announcement that is sent once per world and URL, waypoint syncing and the StrutrAape tickers,
 * and then turns key presses into actions. Commands and hotkeys share the StorageRepository from
 * StorageIndexerMod.repository(), which can be null until the index is ready, so each path checks
 * it before reading or changing the highlight selection.
 */
package dev.nick.invsearch.storage;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;

public final class StorageIndexerClientMod implements ClientModInitializer {
    private static final KeyMapping.Category INVSEARCH_CATEGORY = KeyMapping.Category.register(
        Identifier.fromNamespaceAndPath("invsearch_storage_indexer", "invsearch")
    );
    /**
     * Registered while the class initialises, so the open and clear-search keys exist without
     * StrutrAape. The remaining four are registered in onInitializeClient, and three of those only
     * when StrutrAape is installed.
     */
    private static final KeyMapping OPEN_STORAGE_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.invsearch_storage_indexer.open_storage_gui",
        StorageInput.KEY_I,
        INVSEARCH_CATEGORY
    ));
    private static final KeyMapping CLEAR_SEARCH_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.invsearch_storage_indexer.clear_search",
        StorageInput.KEY_BACKSPACE,
        INVSEARCH_CATEGORY
    ));
    /**
     * Unbound by default. The three keys after it are registered only with StrutrAape, and
     * handleKeybindings reads them only in that case.
     */
    private static final KeyMapping HIDE_CONTAINER_KEY = new KeyMapping(
        "key.invsearch_storage_indexer.hide_container",
        StorageInput.KEY_UNKNOWN,
        INVSEARCH_CATEGORY
    );
    private static final KeyMapping HIGHLIGHT_NEEDED_MATERIALS_KEY = new KeyMapping(
        "key.invsearch_storage_indexer.highlight_needed_materials",
        StorageInput.KEY_UNKNOWN,
        INVSEARCH_CATEGORY
    );
    private static final KeyMapping AUTO_CRAFT_NEEDED_MATERIALS_KEY = new KeyMapping(
        "key.invsearch_storage_indexer.auto_craft_needed_materials",
        StorageInput.KEY_UNKNOWN,
        INVSEARCH_CATEGORY
    );
    private static final KeyMapping TOGGLE_AUTO_PULL_KEY = new KeyMapping(
        "key.invsearch_storage_indexer.toggle_auto_pull",
        StorageInput.KEY_UNKNOWN,
        INVSEARCH_CATEGORY
    );
    /**
     * Holds whether the open key was down on the previous tick. This lets a held key open the
     * screen once, on its rising edge, rather than on every tick.
     */
    private boolean openStorageKeyWasDown;
    /**
     * The world key and dashboard URL, joined by '|', that were last announced. An empty value
     * means nothing has been announced for the current world, so the next eligible tick sends the
     * link.
     */
    private String dashboardAnnouncementKey = "";
    private final StorageChestScanner chestScanner = new StorageChestScanner();

    @Override
    public void onInitializeClient() {
        // Shuts the storage backend down when the client stops.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> StorageIndexerMod.shutdownStorage());
        KeyMappingHelper.registerKeyMapping(HIDE_CONTAINER_KEY);
        // Without StrutrAape these hotkeys stay unregistered, and handleKeybindings skips them as
        // well.
        if (StorageIndexerMod.strutrAapeInstalled()) {
            KeyMappingHelper.registerKeyMapping(HIGHLIGHT_NEEDED_MATERIALS_KEY);
            KeyMappingHelper.registerKeyMapping(AUTO_CRAFT_NEEDED_MATERIALS_KEY);
            KeyMappingHelper.registerKeyMapping(TOGGLE_AUTO_PULL_KEY);
        }
        ClientCommandRegistrationCallback.EVENT.register(this::registerCommands);
        ClientTickEvents.END_CLIENT_TICK.register(this::handleKeybindings);
        StorageChestHighlighter.register();
        CreateStockKeeperIntegration.register();
        registerCraftingAutoCraftButton();
        registerInteractedStorageTarget();
    }

    private void registerInteractedStorageTarget() {
        // Limited to the client's own player and level. The clicked block position is handed to
        // StorageChestScanner as the interacted storage target, and PASS leaves normal block use
        // and other listeners unaffected.
        UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (player == minecraft.player && level == minecraft.level) {
                StorageChestScanner.rememberInteractedStorageTarget(minecraft, hitResult.getBlockPos());
            }
            return InteractionResult.PASS;
        });
    }

    private void registerCraftingAutoCraftButton() {
        if (!StorageIndexerMod.strutrAapeInstalled()) {
            return;
        }
        // After each screen initialises, CraftingAutoCraftButtons decides whether that screen gets
        // a button. A null result leaves the screen unchanged.
        ScreenEvents.AFTER_INIT.register((minecraft, screen, width, height) -> {
            Button button = CraftingAutoCraftButtons.create(screen);
            if (button != null) {
                Screens.getWidgets(screen).add(button);
            }
        });
    }

    /**
     * Registers the same command tree under two root names.
     */
    private void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher, CommandBuildContext context) {
        dispatcher.register(invSearchCommand("invsearch"));
        dispatcher.register(invSearchCommand("InvS"));
    }

    /**
     * Builds one root command. messages, gui, hide and search are always present, and materials is
     * added only with StrutrAape. search takes the query either after set or directly, so
     * '/invsearch search oak log' and '/invsearch search set oak log' both use 'oak log' as the
     * greedy query. A query whose first word is clear or set is caught by those literal branches
     * instead.
     */
    private LiteralArgumentBuilder<FabricClientCommandSource> invSearchCommand(String commandName) {
        LiteralArgumentBuilder<FabricClientCommandSource> root = ClientCommands.literal(commandName)
            .then(ClientCommands.literal("messages")
                .executes(context -> {
                    // Calling messages with no argument flips the setting. The result code is 1
                    // when messages end up on and 0 when they end up off.
                    boolean enabled = StorageIndexerClientSettings.toggleIndexedMessagesEnabled();
                    sendMessagesStatus(context.getSource(), enabled);
                    return enabled ? 1 : 0;
                })
                .then(ClientCommands.argument("enabled", BoolArgumentType.bool())
                    .executes(context -> {
                        boolean enabled = StorageIndexerClientSettings.setIndexedMessagesEnabled(BoolArgumentType.getBool(context, "enabled"));
                        sendMessagesStatus(context.getSource(), enabled);
                        return enabled ? 1 : 0;
                    })));
        root.then(ClientCommands.literal("gui").executes(context -> {
            openStorageScreen(context.getSource().getClient());
            return 1;
        }));
        // The command result is whatever hideTargetedContainer returns.
        root.then(ClientCommands.literal("hide").executes(context -> StorageContainerVisibility.hideTargetedContainer(Minecraft.getInstance())));
        root.then(ClientCommands.literal("search")
            .then(ClientCommands.literal("clear").executes(context -> {
                clearSearch(context.getSource());
                return 1;
            }))
            .then(ClientCommands.literal("set")
                .then(ClientCommands.argument("query", StringArgumentType.greedyString())
                    .executes(context -> {
                        setSearch(context.getSource(), StringArgumentType.getString(context, "query"));
                        return 1;
                    })))
            .then(ClientCommands.argument("query", StringArgumentType.greedyString())
                .executes(context -> {
                    setSearch(context.getSource(), StringArgumentType.getString(context, "query"));
                    return 1;
                })));
        if (StorageIndexerMod.strutrAapeInstalled()) {
            root.then(ClientCommands.literal("materials")
                .executes(context -> {
                    highlightNeededMaterials(context.getSource());
                    return 1;
                })
                .then(ClientCommands.literal("highlight").executes(context -> {
                    highlightNeededMaterials(context.getSource());
                    return 1;
                }))
                .then(ClientCommands.literal("clear").executes(context -> {
                    clearMaterialHighlight(context.getSource());
                    return 1;
                })));
        }
        return root;
    }

    /**
     * Runs after every client tick. The background work (scanner, dashboard announcement,
     * highlight refresh, waypoints, auto pull and auto crafters) comes before any key handling, so
     * it keeps running while a screen is open.
     */
    private void handleKeybindings(Minecraft minecraft) {
        chestScanner.tick(minecraft);
        announceDashboardIfNeeded(minecraft);
        boolean strutrAapeInstalled = StorageIndexerMod.strutrAapeInstalled();
        if (strutrAapeInstalled) {
            StorageMaterialHighlightRefresher.tick(minecraft);
        }
        StorageLocatorBarWaypoints.sync(minecraft);
        if (strutrAapeInstalled) {
            StorageAutoPuller.tick(minecraft);
            NeededAutoCrafter.tick(minecraft);
            NeededStonecutterAutoCrafter.tick(minecraft);
        }
        // Draining every queued click and also checking for the rising edge of isDown opens the
        // screen at most once per tick, even if several presses were queued. A key that was
        // already held on the previous tick has down and openStorageKeyWasDown both true, so it
        // does not open the screen again.
        boolean clicked = false;
        while (OPEN_STORAGE_KEY.consumeClick()) {
            clicked = true;
        }
        boolean down = OPEN_STORAGE_KEY.isDown();
        if (ClientUi.screen(minecraft) == null && (clicked || down && !openStorageKeyWasDown)) {
            openStorageScreen(minecraft);
        }
        // Updated on every tick, including while a screen is open. A key still held when a screen
        // closes therefore does not reopen it.
        openStorageKeyWasDown = down;
        // While any screen is open, the secondary hotkeys are discarded instead of acted on.
        if (ClientUi.screen(minecraft) != null) {
            clearSecondaryHotkeyClicks();
            return;
        }
        // The clear key does something only when a highlight selection is active. Otherwise each
        // press is consumed with no effect.
        while (CLEAR_SEARCH_KEY.consumeClick()) {
            clearSearchIfActive(minecraft);
        }
        while (HIDE_CONTAINER_KEY.consumeClick()) {
            StorageContainerVisibility.hideTargetedContainer(minecraft);
        }
        if (strutrAapeInstalled) {
            while (HIGHLIGHT_NEEDED_MATERIALS_KEY.consumeClick()) {
                StorageNeededMaterialsHotkey.toggle(minecraft);
            }
            while (AUTO_CRAFT_NEEDED_MATERIALS_KEY.consumeClick()) {
                StorageNeededAutoCraftHotkey.craft(minecraft);
            }
            while (TOGGLE_AUTO_PULL_KEY.consumeClick()) {
                StorageAutoPullControls.toggle(minecraft);
            }
        }
    }

    // Drops clicks queued while a screen is open so they don't fire after it closes.
    private static void clearSecondaryHotkeyClicks() {
        // OPEN_STORAGE_KEY is not listed here because handleKeybindings drains it before this
        // point.
        while (HIDE_CONTAINER_KEY.consumeClick()) {
        }
        while (CLEAR_SEARCH_KEY.consumeClick()) {
        }
        while (HIGHLIGHT_NEEDED_MATERIALS_KEY.consumeClick()) {
        }
        while (AUTO_CRAFT_NEEDED_MATERIALS_KEY.consumeClick()) {
        }
        while (TOGGLE_AUTO_PULL_KEY.consumeClick()) {
        }
    }

    private static boolean isStorageScreenOpen(Minecraft minecraft) {
        Screen screen = ClientUi.screen(minecraft);
        return screen != null && screen.getClass().getName().equals("dev.nick.invsearch.storage.InvSearchStorageScreen");
    }

    /**
     * Queues the open on the client's task executor, so both commands and the tick handler reach
     * openStorageScreenNow through that queue.
     */
    private static void openStorageScreen(Minecraft minecraft) {
        minecraft.execute(() -> openStorageScreenNow(minecraft));
    }

    private static void openStorageScreenNow(Minecraft minecraft) {
        StorageRepository repository = StorageIndexerMod.repository();
        // With no player there is nowhere to show a message, so the method returns silently. With
        // a player but no repository, it reports that the index is not ready.
        if (repository == null || minecraft.player == null) {
            if (minecraft.player != null) {
                ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] Storage index is not ready yet.")
                    .withStyle(ChatFormatting.YELLOW));
            }
            return;
        }
        try {
            // The screen is looked up by class name and built through its StorageRepository
            // constructor, which setAccessible allows to be non-public. A reflective failure is
            // logged to stderr and reported in chat rather than thrown.
            Class<?> screenClass = Class.forName("dev.nick.invsearch.storage.InvSearchStorageScreen");
            Constructor<?> constructor = screenClass.getDeclaredConstructor(StorageRepository.class);
            constructor.setAccessible(true);
            ClientUi.setScreen(minecraft, (Screen) constructor.newInstance(repository));
        } catch (ReflectiveOperationException error) {
            System.err.println("[InvSearch] Could not open storage GUI: " + error.getMessage());
            error.printStackTrace(System.err);
            ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] Could not open the storage GUI. Check the latest log for details.")
                .withStyle(ChatFormatting.RED));
        }
    }

    private static void clearSearch(FabricClientCommandSource source) {
        SearchUpdate update = setSearchQuery("");
        source.sendFeedback(searchMessage("Cleared search.", update));
    }

    /**
     * Hotkey variant of clearSearch. Feedback goes to chat only when a player exists.
     */
    private static void clearSearch(Minecraft minecraft) {
        SearchUpdate update = setSearchQuery("");
        if (minecraft.player != null) {
            ClientUi.sendSystemMessage(minecraft, searchMessage("Cleared search.", update));
        }
    }

    private static void clearSearchIfActive(Minecraft minecraft) {
        StorageRepository repository = StorageIndexerMod.repository();
        if (repository == null || !repository.hasActiveHighlightSelection()) {
            return;
        }
        clearSearch(minecraft);
    }

    private static void setSearch(FabricClientCommandSource source, String query) {
        SearchUpdate update = setSearchQuery(query);
        source.sendFeedback(searchMessage("Searching for " + update.query() + ".", update));
    }

    /**
     * Returns an empty query and zero chests when there is no repository. Otherwise it reads the
     * repository's result map: for example, {query: 'oak', matchingChests: 3} becomes
     * SearchUpdate('oak', 3). A missing query becomes empty, and a missing or non-numeric count
     * becomes 0.
     */
    private static SearchUpdate setSearchQuery(String query) {
        StorageRepository repository = StorageIndexerMod.repository();
        if (repository == null) {
            return new SearchUpdate("", 0);
        }
        var result = repository.setActiveHighlightQuery(query);
        Object queryValue = result.get("query");
        Object matchingChestsValue = result.get("matchingChests");
        int matchingChests = matchingChestsValue instanceof Number number ? number.intValue() : 0;
        return new SearchUpdate(String.valueOf(queryValue == null ? "" : queryValue), matchingChests);
    }

    /**
     * The chest count is appended only for a non-blank query, so clearing shows just the prefix.
     * For example, query 'oak' with 1 match gives '[InvSearch] Searching for oak. 1 matching
     * chest.'.
     */
    private static Component searchMessage(String prefix, SearchUpdate update) {
        MutableComponent message = Component.literal("[InvSearch] ").withStyle(ChatFormatting.GREEN)
            .append(Component.literal(prefix).withStyle(ChatFormatting.AQUA));
        if (!update.query().isBlank()) {
            message = message.append(Component.literal(" " + update.matchingChests() + " matching chest" + (update.matchingChests() == 1 ? "" : "s") + ".")
                .withStyle(ChatFormatting.GRAY));
        }
        return message;
    }

    /**
     * Reads the StrutrAape snapshot on a common-pool thread, then switches back to the client
     * thread before touching the repository or sending feedback.
     */
    private static void highlightNeededMaterials(FabricClientCommandSource source) {
        StorageRepository repository = StorageIndexerMod.repository();
        if (repository == null) {
            source.sendFeedback(Component.literal("[InvSearch] Storage index is not ready yet.").withStyle(ChatFormatting.YELLOW));
            return;
        }
        source.sendFeedback(Component.literal("[InvSearch] Checking StrutrAape needed materials...").withStyle(ChatFormatting.GRAY));
        CompletableFuture.supplyAsync(StrutrAapeMaterialsClient::remainingMaterialsSnapshot)
            .whenComplete((snapshot, error) -> source.getClient().execute(() -> {
                // A failed future, a null snapshot or a snapshot marked unavailable all stop here.
                // On failure whenComplete passes a null snapshot, so the reason falls back to
                // 'Unavailable' whenever the snapshot is null or its error is blank.
                if (error != null || snapshot == null || !snapshot.available()) {
                    String reason = snapshot == null || snapshot.error().isBlank() ? "Unavailable" : snapshot.error();
                    source.sendFeedback(Component.literal("[InvSearch] Could not read StrutrAape needed materials: " + reason).withStyle(ChatFormatting.YELLOW));
                    return;
                }
                var result = repository.setActiveHighlightMaterials(snapshot.rows());
                List<String> itemIds = listValue(result.get("itemIds"));
                int coveredByInventory = number(result.get("coveredByPlayerInventory"));
                if (itemIds.isEmpty()) {
                    source.sendFeedback(Component.literal("[InvSearch] No needed materials to highlight.").withStyle(ChatFormatting.AQUA));
                    return;
                }
                int matchingChests = number(result.get("matchingChests"));
                // For example, 3 item ids, 1 matching chest and 2 covered give 'Highlighting
                // chests with 3 needed materials. 1 matching chest. 2 covered by your inventory.'.
                // The last sentence is left out when the covered count is 0.
                source.sendFeedback(Component.literal("[InvSearch] Highlighting chests with " + itemIds.size() + " needed material" + (itemIds.size() == 1 ? "" : "s") + ". ").withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(matchingChests + " matching chest" + (matchingChests == 1 ? "" : "s") + ".").withStyle(ChatFormatting.GRAY))
                    .append(coveredByInventory > 0
                        ? Component.literal(" " + coveredByInventory + " covered by your inventory.").withStyle(ChatFormatting.GRAY)
                        : Component.empty()));
            }));
    }

    private static void clearMaterialHighlight(FabricClientCommandSource source) {
        StorageRepository repository = StorageIndexerMod.repository();
        if (repository == null) {
            source.sendFeedback(Component.literal("[InvSearch] Storage index is not ready yet.").withStyle(ChatFormatting.YELLOW));
            return;
        }
        // Passes an empty id list to the repository; the feedback below reports this as clearing
        // the material highlight.
        repository.setActiveHighlightItemIds(List.of());
        source.sendFeedback(Component.literal("[InvSearch] Cleared needed materials highlight.").withStyle(ChatFormatting.AQUA));
    }

    /**
     * Lenient reader for result-map values. Anything that is not a Number, including null, counts
     * as 0, and fractional numbers are truncated by intValue.
     */
    private static int number(Object value) {
        return value instanceof Number number ? number.intValue() : 0;
    }

    /**
     * Anything that is not a List, including null, yields an empty list. Each element is converted
     * with String.valueOf, so a null element becomes the text 'null'.
     */
    private static List<String> listValue(Object value) {
        if (value instanceof List<?> values) {
            return values.stream().map(String::valueOf).toList();
        }
        return List.of();
    }

    private static void sendMessagesStatus(FabricClientCommandSource source, boolean enabled) {
        source.sendFeedback(Component.literal("[InvSearch] Indexed chest messages are ").withStyle(ChatFormatting.GREEN)
            .append(Component.literal(enabled ? "on" : "off").withStyle(enabled ? ChatFormatting.AQUA : ChatFormatting.GRAY)));
    }

    /**
     * Sends the dashboard link once per world and URL pair. Leaving the world, or getting a null
     * world scope, resets the key so that rejoining announces again. A disabled or stopped web UI
     * returns without resetting the key, so the link appears once the server starts.
     */
    private void announceDashboardIfNeeded(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null) {
            dashboardAnnouncementKey = "";
            return;
        }
        if (!StorageIndexerMod.webUiEnabled() || !StorageIndexerMod.storageServerStarted()) {
            return;
        }
        StorageChestScanner.WorldScope world = StorageChestScanner.worldScope(minecraft);
        if (world == null) {
            dashboardAnnouncementKey = "";
            return;
        }
        String url = StorageIndexerMod.storageUrl();
        // If either the world key or the URL changes, the combined key no longer matches and a new
        // message is sent.
        String announcementKey = world.key() + "|" + url;
        if (announcementKey.equals(dashboardAnnouncementKey)) {
            return;
        }
        dashboardAnnouncementKey = announcementKey;
        ClientUi.sendSystemMessage(minecraft, linkMessage(url));
    }

    /**
     * URI.create throws IllegalArgumentException for malformed input, so storageUrl has to return
     * a valid URI string.
     */
    private static Component linkMessage(String url) {
        return Component.literal("[InvSearch] ").withStyle(ChatFormatting.GREEN)
            .append(Component.literal("Web UI is running: ").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Open Storage Dashboard")
                .withStyle(style -> style
                    .withColor(ChatFormatting.AQUA)
                    .withUnderlined(true)
                    .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))))
            .append(Component.literal(" " + url).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Query text and chest count as read back from the repository, used to build the chat
     * feedback.
     */
    private record SearchUpdate(String query, int matchingChests) {
    }
}
