/*
 * Connects the storage indexer's client side to NeoForge. register subscribes handlers for key
 * mappings, client commands, ticks, screen init and right-clicks, and starts several helper hooks;
 * the StrutrAape-dependent features are gated on StorageIndexerMod.strutrAapeInstalled(). Each
 * client tick drives the chest scanner, the dashboard announcement and waypoint sync, and with
 * StrutrAape also the material refresher and the auto-pull and auto-craft helpers. After that, the
 * tick turns key presses into actions. The invsearch and InvS commands and the hotkeys share the
 * same helpers, which change the active highlight on StorageIndexerMod.repository() and report the
 * result in chat.
 */
package dev.nick.invsearch.storage;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * All state is static and lasts for the client session; none of the handlers fire until register
 * has been called with the mod event bus.
 */
final class StorageIndexerNeoForgeClient {
    /**
     * Category shared by every key mapping below; registerKeyMappings registers it before the keys
     * that reference it.
     */
    private static final KeyMapping.Category INVSEARCH_CATEGORY = new KeyMapping.Category(Identifier.fromNamespaceAndPath(
        "invsearch_storage_indexer",
        "invsearch"
    ));
    /**
     * Polled two ways in handleClientTick: by queued clicks and by the down-state edge tracked in
     * openStorageKeyWasDown.
     */
    private static final KeyMapping OPEN_STORAGE_KEY = new KeyMapping(
        "key.invsearch_storage_indexer.open_storage_gui",
        StorageInput.KEY_I,
        INVSEARCH_CATEGORY
    );
    private static final KeyMapping CLEAR_SEARCH_KEY = new KeyMapping(
        "key.invsearch_storage_indexer.clear_search",
        StorageInput.KEY_BACKSPACE,
        INVSEARCH_CATEGORY
    );
    /**
     * Defaults to StorageInput.KEY_UNKNOWN, as do the three StrutrAape keys below.
     */
    private static final KeyMapping HIDE_CONTAINER_KEY = new KeyMapping(
        "key.invsearch_storage_indexer.hide_container",
        StorageInput.KEY_UNKNOWN,
        INVSEARCH_CATEGORY
    );
    /**
     * This key and the next two are registered only when StrutrAape is installed, and
     * handleClientTick reads them only under the same check; clearSecondaryHotkeyClicks drains
     * them regardless.
     */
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
     * Whether the open key was held on the previous tick, so the screen opens on the press edge
     * and not on every tick the key stays down.
     */
    private static boolean openStorageKeyWasDown;
    /**
     * Last world and URL pair announced in chat. It is reset to empty when there is no player,
     * level or world scope, so entering a world again repeats the announcement.
     */
    private static String dashboardAnnouncementKey = "";
    /**
     * Single scanner instance ticked every client tick; rememberInteractedStorageTarget uses a
     * static method of the same class instead.
     */
    private static final StorageChestScanner CHEST_SCANNER = new StorageChestScanner();

    private StorageIndexerNeoForgeClient() {
    }

    /**
     * Key mappings are registered on the mod bus, where RegisterKeyMappingsEvent is fired;
     * commands, ticks, screen init and right-clicks use the game bus NeoForge.EVENT_BUS.
     */
    static void register(IEventBus modEventBus) {
        modEventBus.addListener(RegisterKeyMappingsEvent.class, StorageIndexerNeoForgeClient::registerKeyMappings);
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, StorageIndexerNeoForgeClient::registerCommands);
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, StorageIndexerNeoForgeClient::handleClientTick);
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Init.Post.class, StorageIndexerNeoForgeClient::addCraftingAutoCraftButton);
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, StorageIndexerNeoForgeClient::rememberInteractedStorageTarget);
        StorageChestHighlighter.register();
        StorageItemSlotHighlighter.register();
        CreateStockKeeperIntegration.register();
        // The backpack materials hook is registered only when the mod with this id is loaded.
        if (ModList.get().isLoaded("sophisticatedbackpacks")) {
            SophisticatedBackpackMaterials.register();
        }
    }

    private static void rememberInteractedStorageTarget(PlayerInteractEvent.RightClickBlock event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Reference comparison keeps only clicks by the local player in the current client level.
        if (event.getEntity() != minecraft.player || event.getLevel() != minecraft.level) {
            return;
        }
        StorageChestScanner.rememberInteractedStorageTarget(minecraft, event.getPos());
    }

    private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.registerCategory(INVSEARCH_CATEGORY);
        event.register(OPEN_STORAGE_KEY);
        event.register(CLEAR_SEARCH_KEY);
        event.register(HIDE_CONTAINER_KEY);
        if (StorageIndexerMod.strutrAapeInstalled()) {
            event.register(HIGHLIGHT_NEEDED_MATERIALS_KEY);
            event.register(AUTO_CRAFT_NEEDED_MATERIALS_KEY);
            event.register(TOGGLE_AUTO_PULL_KEY);
        }
    }

    /**
     * Runs after every screen init. When CraftingAutoCraftButtons.create returns null, nothing is
     * added to the screen.
     */
    private static void addCraftingAutoCraftButton(ScreenEvent.Init.Post event) {
        if (!StorageIndexerMod.strutrAapeInstalled()) {
            return;
        }
        var button = CraftingAutoCraftButtons.create(event.getScreen());
        if (button != null) {
            event.addListener(button);
        }
    }

    private static void registerCommands(RegisterClientCommandsEvent event) {
        registerCommands(event.getDispatcher(), event.getBuildContext());
    }

    private static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        // The same tree is registered under two names, so invsearch and InvS accept identical
        // subcommands.
        dispatcher.register(invSearchCommand("invsearch"));
        dispatcher.register(invSearchCommand("InvS"));
    }

    /**
     * The tree is: messages with an optional boolean, gui, hide, search clear, search set with a
     * query, search with a query, and, with StrutrAape, materials with optional highlight or
     * clear. Return values: messages gives 1 when the setting ends up enabled and 0 otherwise, and
     * hide passes through whatever hideTargetedContainer returns.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> invSearchCommand(String commandName) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal(commandName)
            .then(
                Commands.literal("messages")
                    .executes(command -> {
                        // With no argument the setting is toggled, and the value returned is the
                        // new state.
                        var enabled = StorageIndexerClientSettings.toggleIndexedMessagesEnabled();
                        sendMessagesStatus(command.getSource(), enabled);
                        return enabled ? 1 : 0;
                    })
                    .then(Commands.argument("enabled", BoolArgumentType.bool())
                        .executes(command -> {
                            var enabled = StorageIndexerClientSettings.setIndexedMessagesEnabled(BoolArgumentType.getBool(command, "enabled"));
                            sendMessagesStatus(command.getSource(), enabled);
                            return enabled ? 1 : 0;
                        }))
            );
        root.then(Commands.literal("gui")
            .executes(command -> {
                openStorageScreen(Minecraft.getInstance());
                return 1;
            }));
        root.then(Commands.literal("hide")
            .executes(command -> StorageContainerVisibility.hideTargetedContainer(Minecraft.getInstance())));
        // Brigadier tries literal children before arguments. So search clear clears, and searching
        // for the word clear needs search set clear; both query forms are greedy and take the rest
        // of the line, spaces included.
        root.then(Commands.literal("search")
                .then(Commands.literal("clear")
                    .executes(command -> {
                        clearSearch(command.getSource());
                        return 1;
                    }))
                .then(Commands.literal("set")
                    .then(Commands.argument("query", StringArgumentType.greedyString())
                        .executes(command -> {
                            setSearch(command.getSource(), StringArgumentType.getString(command, "query"));
                            return 1;
                        })))
            .then(Commands.argument("query", StringArgumentType.greedyString())
                .executes(command -> {
                    setSearch(command.getSource(), StringArgumentType.getString(command, "query"));
                    return 1;
                })));
        if (StorageIndexerMod.strutrAapeInstalled()) {
            // A bare materials and materials highlight run the same action.
            root.then(Commands.literal("materials")
                .executes(command -> {
                    highlightNeededMaterials(command.getSource());
                    return 1;
                })
                .then(Commands.literal("highlight")
                    .executes(command -> {
                        highlightNeededMaterials(command.getSource());
                        return 1;
                    }))
                .then(Commands.literal("clear")
                    .executes(command -> {
                        clearMaterialHighlight(command.getSource());
                        return 1;
                    })));
        }
        return root;
    }

    private static void handleClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Background work in this first block runs every tick, even while a screen is open; only
        // the key handling below depends on the screen.
        CHEST_SCANNER.tick(minecraft);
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

        // consumeClick returns true once per queued press, so this loop drains every press since
        // the last tick; any number of presses counts as one request.
        boolean clicked = false;
        while (OPEN_STORAGE_KEY.consumeClick()) {
            clicked = true;
        }
        boolean down = OPEN_STORAGE_KEY.isDown();
        // Opens only with no screen shown, and only if a click was queued or the key went down
        // this tick. Example: holding the key for 20 ticks opens once on the first tick, because
        // later ticks see openStorageKeyWasDown as true.
        if (ClientUi.screen(minecraft) == null && (clicked || (down && !openStorageKeyWasDown))) {
            openStorageScreen(minecraft);
        }
        // Updated even when a screen blocks opening, so a key still held when a screen closes does
        // not reopen it on the next tick.
        openStorageKeyWasDown = down;

        // While any screen is open, queued presses of the other keys are thrown away, so they do
        // not all fire the moment the screen closes.
        if (ClientUi.screen(minecraft) != null) {
            clearSecondaryHotkeyClicks();
            return;
        }
        while (CLEAR_SEARCH_KEY.consumeClick()) {
            // Clears only when the repository has an active highlight selection; otherwise the
            // press does nothing and sends no message.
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

    /**
     * The loops have empty bodies because consumeClick itself removes a queued press; calling it
     * until it returns false empties each key's queue.
     */
    private static void clearSecondaryHotkeyClicks() {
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
     * minecraft.execute queues the switch for the client's main thread; both the gui command and
     * the open key come through here.
     */
    private static void openStorageScreen(Minecraft minecraft) {
        minecraft.execute(() -> openStorageScreenNow(minecraft));
    }

    /**
     * Needs both an index and a player. With a player but no index it warns in chat; with no
     * player it does nothing.
     */
    private static void openStorageScreenNow(Minecraft minecraft) {
        StorageRepository repository = StorageIndexerMod.repository();
        if (repository != null && minecraft.player != null) {
            ClientUi.setScreen(minecraft, new InvSearchStorageScreen(repository));
            return;
        }
        if (minecraft.player != null) {
            ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] Storage index is not ready yet.").withStyle(ChatFormatting.YELLOW));
        }
    }

    private static void clearSearch(CommandSourceStack source) {
        // Clearing means setting an empty query, so the message carries no match count.
        var update = setSearchQuery("");
        sendFeedback(source, searchMessage("Cleared search.", update));
    }

    /**
     * Hotkey variant: it reports in the player's chat instead of to a command source, and skips
     * the message when there is no player.
     */
    private static void clearSearch(Minecraft minecraft) {
        var update = setSearchQuery("");
        if (minecraft.player != null) {
            ClientUi.sendSystemMessage(minecraft, searchMessage("Cleared search.", update));
        }
    }

    private static void clearSearchIfActive(Minecraft minecraft) {
        StorageRepository repository = StorageIndexerMod.repository();
        if (repository != null && repository.hasActiveHighlightSelection()) {
            clearSearch(minecraft);
        }
    }

    private static void setSearch(CommandSourceStack source, String query) {
        var update = setSearchQuery(query);
        // Echoes update.query(), the value the repository returned, not the raw argument.
        sendFeedback(source, searchMessage("Searching for " + update.query() + ".", update));
    }

    /**
     * Reads the repository's result map defensively: a missing or non-numeric matchingChests
     * becomes 0 and a null query becomes empty text. With no index it returns an empty query and 0
     * matches, so the feedback shows no count.
     */
    private static SearchUpdate setSearchQuery(String query) {
        StorageRepository repository = StorageIndexerMod.repository();
        if (repository == null) {
            return new SearchUpdate("", 0);
        }
        Map<String, Object> result = repository.setActiveHighlightQuery(query);
        Object queryValue = result.get("query");
        Object matchingChestsValue = result.get("matchingChests");
        int matchingChests = matchingChestsValue instanceof Number number ? number.intValue() : 0;
        return new SearchUpdate(String.valueOf(queryValue == null ? "" : queryValue), matchingChests);
    }

    private static Component searchMessage(String prefix, SearchUpdate update) {
        MutableComponent message = Component.literal("[InvSearch] ").withStyle(ChatFormatting.GREEN)
            .append(Component.literal(prefix).withStyle(ChatFormatting.AQUA));
        // The count is added only for a non-blank query, with a plural: 1 gives 1 matching chest.,
        // while 3 gives 3 matching chests.
        if (!update.query().isBlank()) {
            message = message.append(Component.literal(" " + update.matchingChests() + " matching chest" + (update.matchingChests() == 1 ? "" : "s") + ".").withStyle(ChatFormatting.GRAY));
        }
        return message;
    }

    private static void highlightNeededMaterials(CommandSourceStack source) {
        StorageRepository repository = StorageIndexerMod.repository();
        if (repository == null) {
            sendFeedback(source, Component.literal("[InvSearch] Storage index is not ready yet.").withStyle(ChatFormatting.YELLOW));
            return;
        }

        sendFeedback(source, Component.literal("[InvSearch] Checking StrutrAape needed materials...").withStyle(ChatFormatting.GRAY));
        // The snapshot is read off the client thread with supplyAsync. The completion hops back
        // through Minecraft.getInstance().execute, so the repository update and the chat feedback
        // run on the client thread against the repository captured above.
        CompletableFuture.supplyAsync(StrutrAapeMaterialsClient::remainingMaterialsSnapshot)
            .whenComplete((snapshot, error) -> Minecraft.getInstance().execute(() -> {
                // All failure cases meet here: an exception (the snapshot is then null), a null
                // snapshot, or one marked unavailable. The reason falls back to Unavailable when
                // there is no snapshot or its error is blank.
                if (error != null || snapshot == null || !snapshot.available()) {
                    String reason = snapshot == null || snapshot.error().isBlank() ? "Unavailable" : snapshot.error();
                    sendFeedback(source, Component.literal("[InvSearch] Could not read StrutrAape needed materials: " + reason).withStyle(ChatFormatting.YELLOW));
                    return;
                }

                Map<String, Object> result = repository.setActiveHighlightMaterials(snapshot.rows());
                List<String> itemIds = listValue(result.get("itemIds"));
                int coveredByInventory = number(result.get("coveredByPlayerInventory"));
                // An empty item list reports that there is nothing to highlight and skips the
                // counts.
                if (itemIds.isEmpty()) {
                    sendFeedback(source, Component.literal("[InvSearch] No needed materials to highlight.").withStyle(ChatFormatting.AQUA));
                    return;
                }

                // Example: 3 item ids, 5 matching chests and 2 covered gives Highlighting chests
                // with 3 needed materials. 5 matching chests. 2 covered by your inventory.; the
                // last part is left out when the covered count is 0.
                int matchingChests = number(result.get("matchingChests"));
                sendFeedback(source, Component.literal("[InvSearch] Highlighting chests with " + itemIds.size() + " needed material" + (itemIds.size() == 1 ? "" : "s") + ". ").withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(matchingChests + " matching chest" + (matchingChests == 1 ? "" : "s") + ".").withStyle(ChatFormatting.GRAY))
                    .append(coveredByInventory > 0 ? Component.literal(" " + coveredByInventory + " covered by your inventory.").withStyle(ChatFormatting.GRAY) : Component.empty()));
            }));
    }

    private static void clearMaterialHighlight(CommandSourceStack source) {
        StorageRepository repository = StorageIndexerMod.repository();
        if (repository == null) {
            sendFeedback(source, Component.literal("[InvSearch] Storage index is not ready yet.").withStyle(ChatFormatting.YELLOW));
            return;
        }
        // Clearing sets an empty item id list, not an empty query.
        repository.setActiveHighlightItemIds(List.of());
        sendFeedback(source, Component.literal("[InvSearch] Cleared needed materials highlight.").withStyle(ChatFormatting.AQUA));
    }

    /**
     * Anything that is not a Number, null included, becomes 0; fractional values are truncated by
     * intValue.
     */
    private static int number(Object value) {
        return value instanceof Number number ? number.intValue() : 0;
    }

    /**
     * Each element is turned into text with String.valueOf, so a null element becomes the text
     * null; any value that is not a List gives an empty list.
     */
    private static List<String> listValue(Object value) {
        if (value instanceof List<?> values) {
            return values.stream().map(String::valueOf).toList();
        }
        return List.of();
    }

    private static void sendMessagesStatus(CommandSourceStack source, boolean enabled) {
        sendFeedback(source, Component.literal("[InvSearch] Indexed chest messages are ").withStyle(ChatFormatting.GREEN)
            .append(Component.literal(enabled ? "on" : "off").withStyle(enabled ? ChatFormatting.AQUA : ChatFormatting.GRAY)));
    }

    private static void sendFeedback(CommandSourceStack source, Component message) {
        // The false flag means the message is not also broadcast to operators.
        source.sendSuccess(() -> message, false);
    }

    /**
     * Announces the dashboard link at most once per world and URL pair. The key joins world.key()
     * and the URL with a bar, so a change to either one triggers a new announcement.
     */
    private static void announceDashboardIfNeeded(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null) {
            dashboardAnnouncementKey = "";
            return;
        }

        // Returns without resetting the stored key, so while the web UI is off or not started, the
        // same world and URL are not announced again once it is available.
        if (!StorageIndexerMod.webUiEnabled() || !StorageIndexerMod.storageServerStarted()) {
            return;
        }

        StorageChestScanner.WorldScope world = StorageChestScanner.worldScope(minecraft);
        if (world == null) {
            dashboardAnnouncementKey = "";
            return;
        }
        String url = StorageIndexerMod.storageUrl();
        String announcementKey = world.key() + "|" + url;
        if (announcementKey.equals(dashboardAnnouncementKey)) {
            return;
        }

        dashboardAnnouncementKey = announcementKey;
        ClientUi.sendSystemMessage(minecraft, linkMessage(url));
    }

    private static Component linkMessage(String url) {
        // URI.create throws IllegalArgumentException for a malformed string. The label and the
        // full URL text both open the same URI; the final gray style replaces the link's aqua
        // color but keeps its underline and click action.
        URI uri = URI.create(url);
        MutableComponent link = Component.literal(uri.toString())
            .withStyle(style -> style.withColor(ChatFormatting.AQUA).withUnderlined(true).withClickEvent(new ClickEvent.OpenUrl(uri)));
        return Component.literal("[InvSearch] ").withStyle(ChatFormatting.GREEN)
            .append(Component.literal("Web UI is running: ").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Open Storage Dashboard").withStyle(style -> style.withColor(ChatFormatting.AQUA).withUnderlined(true).withClickEvent(new ClickEvent.OpenUrl(uri))))
            .append(Component.literal(" ").withStyle(ChatFormatting.GRAY))
            .append(link.withStyle(ChatFormatting.GRAY));
    }

    /**
     * Query text as reported by the repository, and the number of chests matching it.
     */
    private record SearchUpdate(String query, int matchingChests) {
    }
}
