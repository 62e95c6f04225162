/*
 * Runs the client-side storage search screen. It reads indexed stored items and container
 * locations for the current world from the shared StorageRepository, filters and sorts them into
 * an item grid and a location list, and writes the user's picks back as the repository's active
 * highlight and located-chest state. tick() polls the repository revision and player position
 * every STORAGE_REFRESH_INTERVAL_MS and, when the StrutrAape integration is installed, fetches
 * needed-material snapshots off the client thread. Those snapshots are split into needed, carried
 * and craftable buckets shown in a second grid. A settings overlay, a container-type filter menu
 * and a material-rule popup reuse the same widget list: updateButtonStates() toggles widget
 * visibility after each state change, and every click handler calls it last.
 */
package dev.nick.invsearch.storage;

import com.google.gson.JsonObject;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.phys.Vec3;

final class InvSearchStorageScreen extends Screen {
    /**
     * Cell, row and header sizes for the NORMAL density only. itemCellWidth(),
     * materialHeaderHeight(), locationRowHeight() and their siblings return smaller hard-coded
     * values for COMPACT and SMALL, so editing these constants changes only the normal layout.
     */
    private static final int ITEM_CELL_WIDTH = 28;
    private static final int ITEM_CELL_HEIGHT = 24;
    private static final int LOCATION_HEIGHT = 28;
    private static final int MATERIAL_CELL_WIDTH = 28;
    private static final int MATERIAL_CELL_HEIGHT = 24;
    private static final int MATERIAL_HEADER_HEIGHT = 18;
    private static final int MATERIAL_RULE_MENU_WIDTH = 154;
    private static final int MATERIAL_RULE_MENU_ROW_HEIGHT = 18;
    private static final int CONTAINER_FILTER_MENU_WIDTH = 204;
    private static final int CONTAINER_FILTER_ROW_HEIGHT = 18;
    /**
     * Upper bound used by visibleLocationRows(), so a very tall panel still shows at most twenty
     * location rows at once.
     */
    private static final int MAX_VISIBLE_LOCATIONS = 20;
    /**
     * Top of the range for both distance sliders: slider value 1.0 maps here, and
     * distanceFromSliderValue snaps to multiples of 16 between 16 and this value.
     */
    private static final int MAX_DISTANCE_FILTER_BLOCKS = 1024;
    private static final int SCROLLBAR_WIDTH = 3;
    private static final int SETTINGS_PANEL_WIDTH = 288;
    private static final int SETTINGS_PANEL_MARGIN = 8;
    private static final int SETTINGS_CONTROL_HEIGHT = 18;
    private static final int SETTINGS_DONE_WIDTH = 82;
    /**
     * Limits for the Alt-held NBT tooltip in addNbtDataLines: at most eight wrapped lines, each at
     * most 300 pixels wide (less on narrow screens), and each source line cut to 600 characters
     * before wrapping.
     */
    private static final int NBT_TOOLTIP_MAX_LINES = 8;
    private static final int NBT_TOOLTIP_MAX_WIDTH = 300;
    private static final int NBT_TOOLTIP_MAX_CHARS_PER_SOURCE_LINE = 600;
    /**
     * Open and close animation lengths; tick() waits CLOSE_ANIMATION_MS after
     * beginCloseAnimation() before it actually removes the screen.
     */
    private static final long OPEN_ANIMATION_MS = 180L;
    private static final long CLOSE_ANIMATION_MS = 140L;
    /**
     * Polling intervals. Material buckets are recomputed at most every 250 ms, and the storage
     * snapshot is compared against the repository at most every 500 ms.
     */
    private static final long MATERIAL_BUCKET_REFRESH_INTERVAL_MS = 250L;
    private static final long STORAGE_REFRESH_INTERVAL_MS = 500L;
    /**
     * Opened in the system browser by openCommunityDiscord, or posted as a clickable chat link
     * when the browser cannot be launched.
     */
    private static final String DISCORD_URL = "https://community.example/discord";

    /**
     * Backing store for settings, indexed inventory and highlight state. Almost every user action
     * writes through to it, and refreshInventory() reads from it under its monitor.
     */
    private final StorageRepository repository;
    /**
     * Replaced on every refreshWorldScope() call; it is null while there is no player or level,
     * and every per-world query then yields an empty list.
     */
    private StorageChestScanner.WorldScope activeWorld;
    /**
     * Access-ordered LinkedHashMap used as an LRU cache of restored icon stacks. removeEldestEntry
     * drops the least recently used entry once a 129th is inserted, so restoring component data
     * happens once per distinct item and component pair while memory stays bounded.
     */
    private final Map<ItemIconKey, ItemStack> customItemIcons = new LinkedHashMap<>(128, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<ItemIconKey, ItemStack> entry) {
            return size() > 128;
        }
    };
    /**
     * Current colour set; it starts from the repository's saved theme id and is replaced only by
     * cycleStorageGuiTheme().
     */
    private StorageGuiTheme guiTheme;

    private EditBox searchBox;
    private Button clearButton;
    private Button closestButton;
    private Button amountButton;
    private Button craftingMaterialsButton;
    private Button highlightMaterialsButton;
    private Button inventoryMaterialsButton;
    private Button settingsButton;
    private Button discordButton;
    private Button closeSettingsButton;
    private Button webUiButton;
    private Button locatorBarButton;
    private Button autoPullButton;
    private Button variantHighlightModeButton;
    private Button highlightStyleButton;
    private Button guiScaleButton;
    private Button guiThemeButton;
    private Button advancedSettingsButton;
    private Button clearWorldDataButton;
    private Button lookAtTargetButton;
    private Button containerFilterButton;
    private Button hideChestButton;
    private Button hiddenChestsButton;
    private DistanceSlider distanceSlider;
    private StoredItemsRangeSlider storedItemsRangeSlider;
    private HighlightDelaySlider highlightDelaySlider;

    /**
     * Current search text. It is mirrored into searchBox and normalized by refreshInventory() to
     * build filteredInventory.
     */
    private String query = "";
    /**
     * Set only inside setSearchBoxValueSilently so the EditBox responder ignores values the screen
     * writes itself.
     */
    private boolean suppressSearchResponder;
    /**
     * Blank means no item is selected. The location panel then shows only a prompt, and
     * refreshLocations() clears the location list.
     */
    private String selectedItem = "";
    /**
     * May be "" (a row without an NBT hash) or null (selection made from a material or a bare item
     * id). Both are compared with Objects.equals against each row's nbt_hash when marking the
     * selected cell.
     */
    private String selectedVariantSignature = "";
    /**
     * Format "dimension:x,y,z" from positionKey(). Blank means no explicit selection;
     * lookAtSelectedLocation then falls back to the first sorted row, but hideSelectedChest does
     * nothing.
     */
    private String selectedLocationKey = "";
    private SortMode sortMode = SortMode.CLOSEST;
    /**
     * 0 or less means no range filter. Otherwise sortedLocations() drops rows farther than this
     * many blocks, as well as rows whose distance is unknown. The value is saved to the repository
     * as the active highlight maximum distance.
     */
    private int distanceLimitBlocks;
    /**
     * Overlay flags. settingsOpen hides the main widgets, advancedSettingsOpen picks which of the
     * two settings pages is laid out, and clearWorldDataConfirm arms the two-click world wipe.
     */
    private boolean settingsOpen;
    private boolean advancedSettingsOpen;
    private boolean containerFilterOpen;
    private boolean clearWorldDataConfirm;

    private boolean showInventoryMaterials;
    private boolean showCraftingMaterials;
    /**
     * The rule popup. materialRuleTarget non-null means the popup is open at materialRuleMenuX/Y,
     * the raw click position, which is clamped on screen only when drawn or hit-tested. The
     * request counter and in-flight flag allow only one rule update at a time and discard stale
     * replies.
     */
    private boolean materialRuleRequestInFlight;
    private long materialRuleRequest;
    private StrutrAapeMaterialsClient.MaterialRow materialRuleTarget;
    private int materialRuleMenuX;
    private int materialRuleMenuY;
    /**
     * Three stages of the stored-items list. allInventory holds every indexed variant in the
     * world, inventory keeps those within the stored-items range, and filteredInventory keeps the
     * matching subset of inventory, sorted by count descending, then item id.
     */
    private List<StorageRepository.InventoryRow> allInventory = List.of();
    private List<StorageRepository.InventoryRow> inventory = List.of();
    private List<StorageRepository.InventoryRow> filteredInventory = List.of();
    /**
     * True when nothing in range matches but something out of range does; drawInventory uses it to
     * suggest widening Settings > Stored Items.
     */
    private boolean matchingItemsOutsideStoredRange;
    /**
     * Snapshot taken by refreshInventory(). storageSnapshotChanged() compares the repository's
     * current revision and position against these, and -1 forces a change on the first comparison.
     */
    private long nextStorageRefreshMillis;
    private long lastStorageRevision = -1L;
    private StorageRepository.PlayerPositionRecord lastStoragePosition;
    private List<StorageRepository.ItemLocationRow> locations = List.of();
    /**
     * Material buckets. requiredMaterials is the positive-count snapshot rows. remainingMaterials
     * and inventoryMaterials split it into still needed and already carried. craftingMaterials and
     * craftingMissingMaterials come from NeededCraftingMaterials applied to the still-needed part.
     */
    private List<StrutrAapeMaterialsClient.MaterialRow> requiredMaterials = List.of();
    private List<StrutrAapeMaterialsClient.MaterialRow> remainingMaterials = List.of();
    private List<StrutrAapeMaterialsClient.MaterialRow> inventoryMaterials = List.of();
    private List<StrutrAapeMaterialsClient.MaterialRow> craftingMaterials = List.of();
    private List<StrutrAapeMaterialsClient.MaterialRow> craftingMissingMaterials = List.of();
    /**
     * Counters reported by the crafting calculation, used only for the crafting status text and
     * the empty-state message.
     */
    private int craftingCraftableTargets;
    private int craftingStoredTargets;
    private int craftingStoredItems;
    /**
     * Header text shown to the right of the material view title; refreshMaterialBuckets()
     * overwrites it with counts such as "3 needed / 2 in inv".
     */
    private String remainingMaterialsStatus = "StrutrAape";
    private boolean remainingMaterialsAvailable;
    /**
     * Async snapshot bookkeeping: an in-flight flag, a counter that invalidates older replies, and
     * the earliest time a non-forced refresh may run.
     */
    private boolean remainingMaterialsRequestInFlight;
    private long remainingMaterialsRequest;
    private long nextRemainingMaterialsRefreshMillis;
    /**
     * Inputs of the last bucket computation. refreshMaterialBucketsIfChanged() skips recomputing
     * while carried counts, required rows and the allInventory instance are all unchanged.
     */
    private long nextMaterialBucketRefreshMillis;
    private Map<String, Integer> lastMaterialBucketInventoryCounts = Map.of();
    private List<StrutrAapeMaterialsClient.MaterialRow> lastMaterialBucketRequirements = List.of();
    private List<StorageRepository.InventoryRow> lastMaterialBucketStorageRows = List.of();
    /**
     * Scroll offsets measured in whole grid rows or list rows, not pixels; the clamp* methods keep
     * each within 0..totalRows-visibleRows.
     */
    private int itemScroll;
    private int materialScroll;
    private int locationScroll;

    /**
     * Panel rectangles and list origins are computed in init() and reused by drawing, hit-testing
     * and scrolling, so they are only valid after init() has run.
     */
    private int itemPanelX;
    private int itemPanelY;
    private int itemPanelWidth;
    private int itemPanelHeight;
    private int itemListY;
    private int locationPanelX;
    private int locationPanelY;
    private int locationPanelWidth;
    private int locationPanelHeight;
    private int locationListY;
    private int mainToolbarY;
    /**
     * Timestamps from System.currentTimeMillis(). An open start of 0 means no animation is
     * running, and closingScreen blocks all input until tick() removes the screen.
     */
    private long openAnimationStartedAt;
    private long closeAnimationStartedAt;
    private boolean closingScreen;

    /**
     * The world scope is refreshed before the search state is restored, because
     * restoreActiveSearchState() only keeps a located chest whose world key equals activeWorld's
     * key.
     */
    InvSearchStorageScreen(StorageRepository repository) {
        super(Component.literal("InvSearch Storage"));
        this.repository = repository;
        refreshWorldScope();
        this.guiTheme = StorageGuiTheme.fromId(repository.storageGuiTheme());
        restoreActiveSearchState();
    }

    @Override
    public void added() {
        // Runs each time this screen becomes the current screen: the open animation restarts from
        // now and any half-finished close is cancelled.
        super.added();
        openAnimationStartedAt = System.currentTimeMillis();
        closeAnimationStartedAt = 0L;
        closingScreen = false;
    }

    /**
     * Rebuilds the query and selection from the repository's active highlight in priority order. A
     * non-blank query wins outright. An active materials highlight leaves the search empty.
     * Otherwise a stored item variant, or else a set of exactly one item id, becomes the selected
     * item; for example, ids {"minecraft:stone"} select stone with no variant signature. With two
     * or more ids nothing is selected.
     */
    private void restoreActiveSearchState() {
        distanceLimitBlocks = repository.activeHighlightMaxDistanceBlocks();
        StorageRepository.LocatedChestTarget locatedChest = repository.activeLocatedChest();
        if (locatedChest != null && activeWorld != null && Objects.equals(locatedChest.world_key(), activeWorld.key())) {
            selectedLocationKey = positionKey(locatedChest);
        }

        String activeQuery = repository.activeHighlightQuery();
        if (activeQuery != null && !activeQuery.isBlank()) {
            query = activeQuery;
            return;
        }

        if (repository.activeHighlightMaterialsEnabled()) {
            return;
        }

        StorageRepository.HighlightVariant variant = repository.activeHighlightVariant();
        if (variant != null && variant.item_id() != null && !variant.item_id().isBlank()) {
            selectedItem = variant.item_id();
            selectedVariantSignature = variant.variant_signature();
            query = selectedItem;
            return;
        }

        Set<String> itemIds = repository.activeHighlightItemIds();
        if (itemIds.size() == 1) {
            selectedItem = itemIds.iterator().next();
            selectedVariantSignature = null;
            query = selectedItem;
        }
    }

    @Override
    protected void init() {
        // Splits the width between the item panel on the left and the location panel on the right.
        // For example, a width of 800 at normal density gives contentWidth 788 and 776 available;
        // 61.5% is 477, which lies inside [240, 576], so the item panel is 477 wide and the
        // location panel 788-477-12 = 299. When the two minimums do not fit, the left panel takes
        // a plain 60%.
        boolean compact = compactLayout();
        boolean small = smallLayout();
        int margin = small ? 4 : 6;
        int gap = small ? 6 : compact ? 8 : 12;
        int contentWidth = Math.max(1, width - margin * 2);
        int availablePanelWidth = contentWidth - gap;
        int minLeftWidth = small ? 190 : 240;
        int minLocationWidth = small ? 140 : 200;
        int leftWidth = Math.round(availablePanelWidth * (small ? 0.60F : 0.615F));
        if (availablePanelWidth >= minLeftWidth + minLocationWidth) {
            leftWidth = clamp(leftWidth, minLeftWidth, availablePanelWidth - minLocationWidth);
        } else {
            leftWidth = Math.max(1, Math.round(availablePanelWidth * 0.60F));
        }
        itemPanelX = (width - contentWidth) / 2;
        mainToolbarY = small ? 14 : compact ? 16 : 17;
        int controlHeight = !small && !compact ? 20 : 18;
        // At normal density the panels start at 17 + 20 + 3 = 40, three pixels under the toolbar
        // row.
        itemPanelY = mainToolbarY + controlHeight + 3;
        int panelHeight = Math.max(96, height - itemPanelY - margin);
        itemPanelWidth = leftWidth;
        itemPanelHeight = panelHeight;
        locationPanelX = itemPanelX + leftWidth + gap;
        locationPanelY = itemPanelY;
        locationPanelWidth = contentWidth - leftWidth - gap;
        locationPanelHeight = panelHeight;

        // init() can run again on resize and directly from cycleStorageGuiScale(), so old widgets
        // are removed. The buttons that are only created when the integration is present are
        // nulled so that updateButtonStates() skips them if they are not rebuilt.
        clearWidgets();
        craftingMaterialsButton = null;
        highlightMaterialsButton = null;
        inventoryMaterialsButton = null;
        containerFilterButton = null;

        int toolbarGap = small ? 4 : 6;
        int lookButtonWidth = small ? 38 : 50;
        int clearWidth = small ? 42 : 50;
        int settingsWidth = 24;
        // The search box takes about 58% of the item panel but never crowds out the three action
        // buttons. With a 477-wide panel, the actions need 50+50+24+3*6 = 142, leaving 335, and
        // the box gets min(335, max(80, 277)) = 277.
        int actionWidth = lookButtonWidth + clearWidth + settingsWidth + toolbarGap * 3;
        int availableSearchWidth = Math.max(1, itemPanelWidth - actionWidth);
        int desiredSearchWidth = Math.round(itemPanelWidth * 0.58F);
        int searchWidth = Math.min(availableSearchWidth, Math.max(small ? 44 : 80, desiredSearchWidth));
        searchBox = new EditBox(font, itemPanelX, mainToolbarY, searchWidth, controlHeight, Component.literal("Search items"));
        searchBox.setMaxLength(120);
        searchBox.setValue(query);
        searchBox.setResponder(this::handleSearchInput);
        addRenderableWidget(searchBox);

        int nextControlX = searchBox.getRight() + toolbarGap;
        lookAtTargetButton = addRenderableWidget(Button.builder(Component.literal("Look"), ignored -> lookAtSelectedLocation())
                .bounds(nextControlX, mainToolbarY, lookButtonWidth, controlHeight)
                .build());
        nextControlX += lookButtonWidth + toolbarGap;
        clearButton = addRenderableWidget(Button.builder(Component.literal("Clear"), ignored -> clearSearch())
                .bounds(nextControlX, mainToolbarY, clearWidth, controlHeight)
                .build());
        nextControlX += clearWidth + toolbarGap;

        settingsButton = addRenderableWidget(Button.builder(Component.empty(), ignored -> openSettings())
                .bounds(nextControlX, mainToolbarY, settingsWidth, controlHeight)
                .build());
        int sortGap = small ? 4 : 8;
        // Closest, Amount and Types share the location panel width in three roughly equal slots;
        // Types absorbs the rounding remainder so the row ends flush with the panel edge.
        int sortButtonWidth = Math.max(18, (locationPanelWidth - sortGap * 2) / 3);
        closestButton = addRenderableWidget(Button.builder(Component.literal("Closest"), ignored -> setSortMode(SortMode.CLOSEST))
                .bounds(locationPanelX, mainToolbarY, sortButtonWidth, controlHeight)
                .build());
        amountButton = addRenderableWidget(Button.builder(Component.literal("Amount"), ignored -> setSortMode(SortMode.AMOUNT))
                .bounds(locationPanelX + sortButtonWidth + sortGap, mainToolbarY, sortButtonWidth, controlHeight)
                .build());
        int typesX = locationPanelX + (sortButtonWidth + sortGap) * 2;
        int typesWidth = Math.max(18, locationPanelX + locationPanelWidth - typesX);
        containerFilterButton = addRenderableWidget(Button.builder(Component.literal("Types"), ignored -> toggleContainerFilterMenu())
                .bounds(typesX, mainToolbarY, typesWidth, controlHeight)
                .build());
        distanceSlider = addRenderableWidget(new DistanceSlider(
                locationPanelX + (small ? 8 : 12),
                locationPanelY + (small ? 36 : 42),
                Math.max(60, locationPanelWidth - (small ? 16 : 24)),
                small ? 16 : 18
        ));
        // Hide and Hidden sit side by side at the bottom of the location panel;
        // currentLocationListHeight() reserves 32 pixels so the list never runs under them. Below
        // 66 pixels of width the Hide label is shortened.
        int containerActionWidth = (locationPanelWidth - 20) / 2;
        int containerActionY = locationPanelY + locationPanelHeight - 26;
        hideChestButton = addRenderableWidget(Button.builder(
                        Component.literal(containerActionWidth < 66 ? "Hide" : "Hide Chest"),
                        ignored -> hideSelectedChest()
                )
                .bounds(locationPanelX + 8, containerActionY, containerActionWidth, 18)
                .build());
        hideChestButton.setTooltip(Tooltip.create(Component.literal("Hide the selected container from the index")));
        hiddenChestsButton = addRenderableWidget(Button.builder(
                        Component.literal("Hidden"),
                        ignored -> openHiddenChests()
                )
                .bounds(locationPanelX + locationPanelWidth - 8 - containerActionWidth, containerActionY, containerActionWidth, 18)
                .build());
        hiddenChestsButton.setTooltip(Tooltip.create(Component.literal("Hidden Containers")));
        if (strutrAapeIntegrationAvailable()) {
            // These bounds are placeholders; updateButtonStates() re-sizes and moves all three
            // material buttons into the material header every time it runs.
            craftingMaterialsButton = addRenderableWidget(Button.builder(Component.literal("Crafting"), ignored -> toggleMaterialCraftingView())
                    .bounds(itemPanelX + itemPanelWidth - 222, itemPanelY + itemPanelHeight - 28, 68, 18)
                    .build());
        }
        if (strutrAapeIntegrationAvailable()) {
            highlightMaterialsButton = addRenderableWidget(Button.builder(Component.literal("Highlight"), ignored -> toggleNeededMaterialsHighlight())
                    .bounds(itemPanelX + itemPanelWidth - 76, itemPanelY + itemPanelHeight - 28, 68, 18)
                    .build());
            inventoryMaterialsButton = addRenderableWidget(Button.builder(Component.literal("Inventory"), ignored -> toggleMaterialInventoryView())
                    .bounds(itemPanelX + itemPanelWidth - 148, itemPanelY + itemPanelHeight - 28, 68, 18)
                    .build());
        }

        // Every settings control is created at the first row's Y. layoutSettingsWidgets() spreads
        // them out when the settings page opens, and updateButtonStates() hides the ones that are
        // not on the current page.
        SettingsLayout settingsLayout = settingsLayout();
        int settingsRowY = settingsLayout.firstRowY();
        guiThemeButton = addRenderableWidget(Button.builder(Component.literal("Theme: Ocean"), ignored -> cycleStorageGuiTheme())
                .bounds(settingsLayout.controlX(), settingsRowY, settingsLayout.controlWidth(), SETTINGS_CONTROL_HEIGHT)
                .build());
        guiScaleButton = addRenderableWidget(Button.builder(Component.literal("GUI Size: Auto"), ignored -> cycleStorageGuiScale())
                .bounds(settingsLayout.controlX(), settingsRowY, settingsLayout.controlWidth(), SETTINGS_CONTROL_HEIGHT)
                .build());
        storedItemsRangeSlider = addRenderableWidget(new StoredItemsRangeSlider(
                settingsLayout.controlX(),
                settingsRowY,
                settingsLayout.controlWidth(),
                SETTINGS_CONTROL_HEIGHT
        ));
        autoPullButton = addRenderableWidget(Button.builder(Component.literal("Auto Pull: Off"), ignored -> toggleAutoPull())
                .bounds(settingsLayout.controlX(), settingsRowY, settingsLayout.controlWidth(), SETTINGS_CONTROL_HEIGHT)
                .build());
        advancedSettingsButton = addRenderableWidget(Button.builder(Component.literal("Advanced Settings"), ignored -> openAdvancedSettings())
                .bounds(settingsLayout.controlX(), settingsRowY, settingsLayout.controlWidth(), SETTINGS_CONTROL_HEIGHT)
                .build());
        discordButton = addRenderableWidget(Button.builder(Component.literal("Community Discord"), ignored -> openCommunityDiscord())
                .bounds(settingsLayout.controlX(), settingsRowY, settingsLayout.controlWidth(), SETTINGS_CONTROL_HEIGHT)
                .build());
        webUiButton = addRenderableWidget(Button.builder(Component.literal("Web UI: On"), ignored -> toggleWebUi())
                .bounds(settingsLayout.controlX(), settingsRowY, settingsLayout.controlWidth(), SETTINGS_CONTROL_HEIGHT)
                .build());
        locatorBarButton = addRenderableWidget(Button.builder(Component.literal("Locator Bar: On"), ignored -> toggleLocatorBar())
                .bounds(settingsLayout.controlX(), settingsRowY, settingsLayout.controlWidth(), SETTINGS_CONTROL_HEIGHT)
                .build());
        variantHighlightModeButton = addRenderableWidget(Button.builder(Component.literal("NBT Match: Loose"), ignored -> cycleVariantHighlightMode())
                .bounds(settingsLayout.controlX(), settingsRowY, settingsLayout.controlWidth(), SETTINGS_CONTROL_HEIGHT)
                .build());
        highlightStyleButton = addRenderableWidget(Button.builder(Component.literal("Highlight Style: Default"), ignored -> openHighlightCustomization())
                .bounds(settingsLayout.controlX(), settingsRowY, settingsLayout.controlWidth(), SETTINGS_CONTROL_HEIGHT)
                .build());
        highlightDelaySlider = addRenderableWidget(new HighlightDelaySlider(
                settingsLayout.controlX(),
                settingsRowY,
                settingsLayout.controlWidth(),
                SETTINGS_CONTROL_HEIGHT
        ));
        clearWorldDataButton = addRenderableWidget(Button.builder(Component.literal("Clear world data"), ignored -> clearCurrentWorldData())
                .bounds(settingsLayout.controlX(), settingsRowY, settingsLayout.controlWidth(), SETTINGS_CONTROL_HEIGHT)
                .build());
        closeSettingsButton = addRenderableWidget(Button.builder(Component.literal("Done"), ignored -> closeSettingsPage())
                .bounds(
                        settingsLayout.panelX() + settingsLayout.panelWidth() / 2 - SETTINGS_DONE_WIDTH / 2,
                        settingsLayout.doneY(),
                        SETTINGS_DONE_WIDTH,
                        SETTINGS_CONTROL_HEIGHT
                )
                .build());

        // The item list starts below the panel title and the location list below the title, sort
        // label and range slider; the material section positions are derived from itemListY.
        itemListY = itemPanelY + (small ? 30 : 34);
        locationListY = locationPanelY + (small ? 66 : 76);
        // Writes the restored or current range back so the repository and the slider agree from
        // the first frame.
        repository.setActiveHighlightMaxDistanceBlocks(distanceLimitBlocks);
        setInitialFocus(searchBox);
        refreshInventory();
        refreshLocations();
        // Forcing the first materials request skips the five-second throttle, so the material
        // section can appear as soon as the async reply arrives.
        if (strutrAapeIntegrationAvailable()) {
            refreshRemainingMaterials(true);
        } else {
            clearStrutrAapeState();
        }
        updateButtonStates();
    }

    @Override
    public void tick() {
        // The close is finished from tick(), not from rendering, once the close animation has
        // fully run; nothing else runs on that tick.
        if (closingScreen && System.currentTimeMillis() - closeAnimationStartedAt >= CLOSE_ANIMATION_MS) {
            finishCloseStorageScreen();
            return;
        }
        boolean worldChanged = refreshWorldScope();
        long now = System.currentTimeMillis();
        // A world change always reloads. Otherwise the repository snapshot is compared at most
        // once per interval. The location scroll is restored after a same-world reload, because
        // refreshLocations() may have moved it to reveal the selection.
        if (worldChanged || (now >= nextStorageRefreshMillis && storageSnapshotChanged())) {
            int previousLocationScroll = locationScroll;
            refreshInventory();
            refreshLocations();
            if (!worldChanged) {
                locationScroll = previousLocationScroll;
                clampLocationScroll();
            }
        }
        // Re-arms the interval even when nothing changed, so storageSnapshotChanged() runs at most
        // every 500 ms; refreshInventory() already set a later deadline when a reload happened.
        if (now >= nextStorageRefreshMillis) {
            nextStorageRefreshMillis = now + STORAGE_REFRESH_INTERVAL_MS;
        }
        if (strutrAapeIntegrationAvailable()) {
            refreshRemainingMaterials(false);
            refreshMaterialBucketsIfChanged();
            clampMaterialScroll();
        } else {
            clearStrutrAapeState();
        }
        updateButtonStates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        // Everything from here to popMatrix is drawn under one scale transform; the backdrop fill
        // comes first and is not scaled.
        float animationProgress = screenAnimationProgress();
        drawAnimatedBackground(graphics, animationProgress);
        // The whole surface grows from 92% to full size while the open animation runs.
        float scale = 0.92F + 0.08F * animationProgress;
        graphics.pose().pushMatrix();
        graphics.pose().translate(width * (1.0F - scale) * 0.5F, height * (1.0F - scale) * 0.5F);
        graphics.pose().scale(scale, scale);
        graphics.centeredText(font, "InvSearch Storage", width / 2, smallLayout() ? 2 : 4, guiTheme.text);

        graphics.text(font, "Search", itemPanelX, mainToolbarY - 11, guiTheme.muted);
        drawPanel(graphics, itemPanelX, itemPanelY, itemPanelWidth, itemPanelHeight);
        drawPanel(graphics, locationPanelX, locationPanelY, locationPanelWidth, locationPanelHeight);
        // While settings are open, the panels underneath get an off-screen mouse position, so they
        // show no hover highlight or tooltips through the overlay.
        int contentMouseX = settingsOpen ? Integer.MIN_VALUE : mouseX;
        int contentMouseY = settingsOpen ? Integer.MIN_VALUE : mouseY;
        drawInventory(graphics, contentMouseX, contentMouseY);
        drawLocations(graphics, contentMouseX, contentMouseY);
        if (strutrAapeIntegrationAvailable()) {
            drawRemainingMaterials(graphics, contentMouseX, contentMouseY);
        }
        if (settingsOpen) {
            drawSettingsMenu(graphics);
        }

        // Widgets are drawn after the panels and settings backdrop so buttons sit on top. The gear
        // icon, rule popup and filter menu come after the widgets so they overlay the blank
        // settings button and any buttons behind them.
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
        if (!settingsOpen) {
            drawHeaderIcons(graphics);
            if (strutrAapeIntegrationAvailable()) {
                drawMaterialRuleMenu(graphics, mouseX, mouseY);
            }
        }
        if (containerFilterOpen) {
            drawContainerFilterMenu(graphics, mouseX, mouseY);
        }
        graphics.pose().popMatrix();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (closingScreen) {
            return true;
        }
        // Escape is handled innermost first: the filter menu closes, then a settings page steps
        // back. Only with neither open does it reach Screen.keyPressed, which routes to onClose()
        // and the close animation.
        if (containerFilterOpen && event.key() == StorageInput.KEY_ESCAPE) {
            containerFilterOpen = false;
            updateButtonStates();
            return true;
        }
        if (settingsOpen && event.key() == StorageInput.KEY_ESCAPE) {
            closeSettingsPage();
            return true;
        }
        // Enter selects from the current results instead of being passed to the focused search
        // box.
        if (event.key() == StorageInput.KEY_ENTER || event.key() == StorageInput.KEY_NUMPAD_ENTER) {
            selectCurrentQuery();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        if (closingScreen) {
            return true;
        }
        double mouseX = event.x();
        double mouseY = event.y();
        // The right button opens the rule menu on a needed-materials cell and closes the screen
        // anywhere else.
        if (event.button() == StorageInput.MOUSE_BUTTON_RIGHT) {
            StrutrAapeMaterialsClient.MaterialRow material = materialGridEntry(mouseX, mouseY);
            if (material != null) {
                openMaterialRuleMenu(material, mouseX, mouseY);
                return true;
            }
            beginCloseAnimation();
            return true;
        }
        // A left click outside the filter menu closes it and then continues to the widgets. A
        // click on the Types button leaves it open here so that the button's own toggle closes it
        // instead of reopening it.
        if (containerFilterOpen && event.button() == StorageInput.MOUSE_BUTTON_LEFT) {
            int menuHeight = containerFilterMenuHeight(storedItemContainerOptions());
            if (inside(mouseX, mouseY, containerFilterMenuX(), containerFilterMenuY(menuHeight), CONTAINER_FILTER_MENU_WIDTH, menuHeight)) {
                handleContainerFilterMenuClick(mouseX, mouseY);
                return true;
            }
            if (containerFilterButton == null || !inside(
                    mouseX,
                    mouseY,
                    containerFilterButton.getX(),
                    containerFilterButton.getY(),
                    containerFilterButton.getWidth(),
                    containerFilterButton.getHeight()
            )) {
                containerFilterOpen = false;
                updateButtonStates();
            }
        }
        // Widgets get the click before any panel hit-test. While settings are open, any click that
        // no widget consumed disarms the clear-world confirmation and goes no further.
        if (super.mouseClicked(event, doubled)) {
            return true;
        }
        if (settingsOpen) {
            clearWorldDataConfirm = false;
            updateButtonStates();
            return true;
        }
        boolean strutrAapeAvailable = strutrAapeIntegrationAvailable();
        // With the rule popup open, a left click either lands in the popup or dismisses it and
        // then falls through to the normal grid and list handling.
        if (strutrAapeAvailable && materialRuleTarget != null && event.button() == StorageInput.MOUSE_BUTTON_LEFT) {
            if (handleMaterialRuleMenuClick(mouseX, mouseY)) {
                return true;
            }
            materialRuleTarget = null;
        }
        if (event.button() != StorageInput.MOUSE_BUTTON_LEFT) {
            return false;
        }
        int itemIndex = itemGridIndex(mouseX, mouseY);
        if (itemIndex >= 0) {
            materialRuleTarget = null;
            selectItem(filteredInventory.get(itemIndex));
            return true;
        }
        if (strutrAapeAvailable) {
            StrutrAapeMaterialsClient.MaterialRow material = materialGridEntry(mouseX, mouseY);
            if (material != null) {
                materialRuleTarget = null;
                selectMaterial(material);
                return true;
            }
        }
        // Location rows toggle: clicking the selected row clears the located chest, and clicking
        // any other row locates it.
        int locationIndex = rowIndex(mouseX, mouseY, locationPanelX, locationPanelWidth, locationListY, currentLocationListHeight(), locationRowHeight(), locationScroll, sortedLocations().size());
        if (locationIndex >= 0) {
            toggleLocatedChest(sortedLocations().get(locationIndex));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (closingScreen) {
            return true;
        }
        // Each wheel event moves exactly one row, whatever its magnitude, because only the sign of
        // the amount is used. The region under the mouse decides which of the three scroll offsets
        // changes.
        if (inside(mouseX, mouseY, itemPanelX, itemListY, itemPanelWidth, currentItemListHeight())) {
            itemScroll = clamp(itemScroll - (int) Math.signum(verticalAmount), 0, Math.max(0, itemGridRows() - visibleItemRows()));
            return true;
        }
        if (remainingMaterialsAvailable && inside(mouseX, mouseY, itemPanelX, currentMaterialListY(), itemPanelWidth, currentMaterialListHeight())) {
            materialScroll = clamp(materialScroll - (int) Math.signum(verticalAmount), 0, Math.max(0, materialGridRows() - visibleMaterialRows()));
            return true;
        }
        if (inside(mouseX, mouseY, locationPanelX, locationListY, locationPanelWidth, currentLocationListHeight())) {
            locationScroll = clamp(locationScroll - (int) Math.signum(verticalAmount), 0, Math.max(0, sortedLocations().size() - visibleLocationRows()));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        beginCloseAnimation();
    }

    /**
     * Returns 1 when fully shown and 0 when hidden. Opening eases out (at half time 1 - 0.5^3 =
     * 0.875) and closing eases in from 1 toward 0. A start time of 0 means no open animation, so
     * the screen draws at full size.
     */
    private float screenAnimationProgress() {
        long now = System.currentTimeMillis();
        if (closingScreen) {
            float closeProgress = clamp((now - closeAnimationStartedAt) / (float) CLOSE_ANIMATION_MS, 0.0F, 1.0F);
            return 1.0F - easeInCubic(closeProgress);
        }
        if (openAnimationStartedAt <= 0L) {
            return 1.0F;
        }
        float openProgress = clamp((now - openAnimationStartedAt) / (float) OPEN_ANIMATION_MS, 0.0F, 1.0F);
        return easeOutCubic(openProgress);
    }

    private void drawAnimatedBackground(GuiGraphicsExtractor graphics, float animationProgress) {
        // The backdrop alpha rises to 170 with progress; at progress 0.5 it is 85, and shifting
        // that into the top byte gives a black fill at that opacity.
        int alpha = Math.round((110 + 60) * animationProgress);
        graphics.fill(0, 0, width, height, alpha << 24);
    }

    private static float easeOutCubic(float value) {
        float inverted = 1.0F - value;
        return 1.0F - inverted * inverted * inverted;
    }

    private static float easeInCubic(float value) {
        return value * value * value;
    }

    private void beginCloseAnimation() {
        // Idempotent, so repeated close requests do not restart the timer. The open popups and the
        // confirmation are cleared at once so nothing stays interactive during the fade.
        if (closingScreen) {
            return;
        }
        closingScreen = true;
        closeAnimationStartedAt = System.currentTimeMillis();
        containerFilterOpen = false;
        materialRuleTarget = null;
        clearWorldDataConfirm = false;
        updateButtonStates();
    }

    private void finishCloseStorageScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        // Only clears the screen if this instance is still current, so a screen opened during the
        // close animation is not replaced.
        if (ClientUi.screen(minecraft) == this) {
            ClientUi.setScreen(minecraft, null);
        }
    }

    private boolean compactLayout() {
        return guiDensity() != GuiDensity.NORMAL;
    }

    private boolean smallLayout() {
        return guiDensity() == GuiDensity.SMALL;
    }

    /**
     * Fits the settings panel in up to three passes. First roomy spacing, then tighter spacing,
     * and finally status lines hidden with a row step between 18 and 22. For example, at height
     * 240 with six rows and a 9-pixel line, the first pass needs 251 of 224 pixels, and the second
     * needs 219, so the panel is 219 tall at panelY 10.
     */
    private SettingsLayout settingsLayout() {
        int maxPanelWidth = Math.max(1, width - SETTINGS_PANEL_MARGIN * 2);
        int panelWidth = Math.min(SETTINGS_PANEL_WIDTH, maxPanelWidth);
        int controlWidth = Math.min(180, Math.max(80, panelWidth - 32));
        int availableHeight = Math.max(1, height - SETTINGS_PANEL_MARGIN * 2);
        int rowCount = settingsRowCount();

        int firstRowOffset = 32;
        int rowStep = 30;
        int statusOffset = 20;
        int doneGap = 12;
        int bottomPadding = 10;
        boolean statusVisible = true;

        int desiredHeight = settingsPanelHeight(rowCount, firstRowOffset, rowStep, statusOffset, doneGap, bottomPadding, statusVisible);
        if (desiredHeight > availableHeight) {
            firstRowOffset = 28;
            rowStep = 26;
            statusOffset = 18;
            doneGap = 8;
            bottomPadding = 8;
            desiredHeight = settingsPanelHeight(rowCount, firstRowOffset, rowStep, statusOffset, doneGap, bottomPadding, statusVisible);
        }
        if (desiredHeight > availableHeight) {
            firstRowOffset = 24;
            doneGap = 6;
            bottomPadding = 6;
            // Spreads what is left after the fixed parts across the gaps between rows. With 150
            // pixels available, 150 - 72 = 78 over five gaps gives 15, which is raised to the
            // 18-pixel control height, so the rows can still overflow the panel on very short
            // screens.
            int rowsBetweenFirstAndLast = Math.max(1, rowCount - 1);
            int availableRowsHeight = availableHeight
                    - firstRowOffset
                    - SETTINGS_CONTROL_HEIGHT
                    - doneGap
                    - SETTINGS_CONTROL_HEIGHT
                    - bottomPadding;
            rowStep = Math.max(SETTINGS_CONTROL_HEIGHT, Math.min(22, availableRowsHeight / rowsBetweenFirstAndLast));
            statusOffset = 0;
            statusVisible = false;
            desiredHeight = settingsPanelHeight(rowCount, firstRowOffset, rowStep, statusOffset, doneGap, bottomPadding, statusVisible);
        }

        int panelHeight = Math.min(availableHeight, desiredHeight);
        int panelX = Math.max(0, (width - panelWidth) / 2);
        int panelY = Math.max(0, (height - panelHeight) / 2);
        int doneY = panelY + settingsDoneOffset(rowCount, firstRowOffset, rowStep, statusOffset, doneGap, statusVisible);
        // Keeps Done inside the panel even when the clamped panel is shorter than the content
        // asked for.
        doneY = Math.min(doneY, panelY + panelHeight - SETTINGS_CONTROL_HEIGHT - bottomPadding);
        return new SettingsLayout(
                panelX,
                panelY,
                panelWidth,
                panelHeight,
                panelX + (panelWidth - controlWidth) / 2,
                controlWidth,
                panelY + firstRowOffset,
                rowStep,
                statusOffset,
                doneY,
                statusVisible
        );
    }

    private int settingsRowCount() {
        // The advanced page has six controls. The main page has five, or six when auto pull is
        // supported; this count must match the placements in layoutSettingsWidgets().
        if (advancedSettingsOpen) {
            return 6;
        }
        return autoPullSupported() ? 6 : 5;
    }

    private int settingsPanelHeight(int rowCount, int firstRowOffset, int rowStep, int statusOffset, int doneGap, int bottomPadding, boolean statusVisible) {
        int doneOffset = settingsDoneOffset(rowCount, firstRowOffset, rowStep, statusOffset, doneGap, statusVisible);
        return doneOffset + SETTINGS_CONTROL_HEIGHT + bottomPadding;
    }

    private int settingsDoneOffset(int rowCount, int firstRowOffset, int rowStep, int statusOffset, int doneGap, boolean statusVisible) {
        // The content ends at the last row plus either its status line (when shown) or just the
        // control; Done goes doneGap below that.
        int lastRowY = firstRowOffset + Math.max(0, rowCount - 1) * rowStep;
        int lastContentBottom = statusVisible
                ? lastRowY + statusOffset + settingsLineHeight()
                : lastRowY + SETTINGS_CONTROL_HEIGHT;
        return lastContentBottom + doneGap;
    }

    private int settingsLineHeight() {
        // Fallback for calls made before init() has supplied a font.
        if (font == null) {
            return 9;
        }
        return font.lineHeight;
    }

    /**
     * Stacks the controls of the current page one rowStep apart. Controls of the other page keep
     * their old positions and are only hidden by updateButtonStates(). The order here must match
     * the order of the status lines in drawSettingsMenu().
     */
    private void layoutSettingsWidgets() {
        SettingsLayout layout = settingsLayout();
        int rowY = layout.firstRowY();
        if (advancedSettingsOpen) {
            placeSettingsWidget(webUiButton, layout, rowY);
            rowY += layout.rowStep();
            placeSettingsWidget(locatorBarButton, layout, rowY);
            rowY += layout.rowStep();
            placeSettingsWidget(variantHighlightModeButton, layout, rowY);
            rowY += layout.rowStep();
            placeSettingsWidget(highlightStyleButton, layout, rowY);
            rowY += layout.rowStep();
            placeSettingsWidget(highlightDelaySlider, layout, rowY);
            rowY += layout.rowStep();
            placeSettingsWidget(clearWorldDataButton, layout, rowY);
        } else {
            placeSettingsWidget(guiThemeButton, layout, rowY);
            rowY += layout.rowStep();
            placeSettingsWidget(guiScaleButton, layout, rowY);
            rowY += layout.rowStep();
            placeSettingsWidget(storedItemsRangeSlider, layout, rowY);
            rowY += layout.rowStep();
            if (autoPullSupported()) {
                placeSettingsWidget(autoPullButton, layout, rowY);
                rowY += layout.rowStep();
            }
            placeSettingsWidget(advancedSettingsButton, layout, rowY);
            rowY += layout.rowStep();
            placeSettingsWidget(discordButton, layout, rowY);
        }

        if (closeSettingsButton != null) {
            closeSettingsButton.setX(layout.panelX() + layout.panelWidth() / 2 - SETTINGS_DONE_WIDTH / 2);
            closeSettingsButton.setY(layout.doneY());
            closeSettingsButton.setWidth(SETTINGS_DONE_WIDTH);
        }
    }

    private void placeSettingsWidget(AbstractWidget widget, SettingsLayout layout, int y) {
        if (widget == null) {
            return;
        }
        widget.setX(layout.controlX());
        widget.setY(y);
        widget.setWidth(layout.controlWidth());
    }

    private GuiDensity guiDensity() {
        // An explicit mode wins. The auto mode picks SMALL when Minecraft's GUI scale option is 5
        // or more and NORMAL otherwise, so auto never yields COMPACT.
        return switch (repository.storageGuiScaleMode()) {
            case "normal" -> GuiDensity.NORMAL;
            case "compact" -> GuiDensity.COMPACT;
            case "small" -> GuiDensity.SMALL;
            default -> selectedMinecraftGuiScale() >= 5 ? GuiDensity.SMALL : GuiDensity.NORMAL;
        };
    }

    private int selectedMinecraftGuiScale() {
        return Minecraft.getInstance().options.guiScale().get();
    }

    private int itemCellWidth() {
        return smallLayout() ? 22 : compactLayout() ? 25 : ITEM_CELL_WIDTH;
    }

    private int itemCellHeight() {
        return smallLayout() ? 20 : compactLayout() ? 24 : ITEM_CELL_HEIGHT;
    }

    private int materialCellWidth() {
        return smallLayout() ? 22 : compactLayout() ? 25 : MATERIAL_CELL_WIDTH;
    }

    private int materialCellHeight() {
        return smallLayout() ? 20 : compactLayout() ? 24 : MATERIAL_CELL_HEIGHT;
    }

    private int materialHeaderHeight() {
        // The SMALL header is taller than the normal one, which leaves room for the material
        // action buttons placed at the header's Y.
        return smallLayout() ? 24 : compactLayout() ? 18 : MATERIAL_HEADER_HEIGHT;
    }

    private int locationRowHeight() {
        return smallLayout() ? 26 : compactLayout() ? 24 : LOCATION_HEIGHT;
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int panelWidth, int panelHeight) {
        graphics.fill(x, y, x + panelWidth, y + panelHeight, guiTheme.panel);
        graphics.outline(x, y, panelWidth, panelHeight, guiTheme.line);
    }

    private void drawScrollbar(GuiGraphicsExtractor graphics, int x, int y, int height, int scroll, int visibleRows, int totalRows) {
        // No bar when everything fits or the track is 12 pixels or shorter. The thumb is
        // proportional but at least 14 tall. For example, a 100-pixel track showing 5 of 20 rows
        // gives a 25-pixel thumb, and at scroll 15 (the maximum) it sits at y + 75.
        if (totalRows <= visibleRows || height <= 12) {
            return;
        }
        int trackHeight = Math.max(12, height);
        int thumbHeight = Math.max(14, trackHeight * visibleRows / totalRows);
        int maxScroll = Math.max(1, totalRows - visibleRows);
        int thumbY = y + (trackHeight - thumbHeight) * clamp(scroll, 0, maxScroll) / maxScroll;
        graphics.fill(x, y, x + SCROLLBAR_WIDTH, y + trackHeight, guiTheme.scrollbarTrack);
        graphics.fill(x, thumbY, x + SCROLLBAR_WIDTH, thumbY + thumbHeight, guiTheme.accent);
    }

    private void drawHeaderIcons(GuiGraphicsExtractor graphics) {
        if (settingsButton != null && settingsButton.visible) {
            drawGearIcon(graphics, settingsButton.getX(), settingsButton.getY());
        }
    }

    /**
     * Paints the 11-by-11 character pattern below one pixel per '#', offset into the settings
     * button, then fills a 3-by-3 square in the middle with the theme's cutout colour.
     */
    private void drawGearIcon(GuiGraphicsExtractor graphics, int buttonX, int buttonY) {
        int x = buttonX + 6;
        int y = buttonY + 4;
        String[] rows = {
                "    ###    ",
                " #  ###  # ",
                " ## ### ## ",
                "  #######  ",
                "####   ####",
                "##### #####",
                "##### #####",
                "####   ####",
                "  #######  ",
                " ## ### ## ",
                " #  ###  # "
        };
        for (int row = 0; row < rows.length; row++) {
            for (int column = 0; column < rows[row].length(); column++) {
                if (rows[row].charAt(column) == '#') {
                    graphics.fill(x + column, y + row, x + column + 1, y + row + 1, guiTheme.text);
                }
            }
        }
        graphics.fill(x + 4, y + 4, x + 7, y + 7, guiTheme.iconCutout);
    }

    private void drawSettingsMenu(GuiGraphicsExtractor graphics) {
        SettingsLayout layout = settingsLayout();
        int panelWidth = layout.panelWidth();
        int panelHeight = layout.panelHeight();
        int panelX = layout.panelX();
        int panelY = layout.panelY();
        int centerX = panelX + panelWidth / 2;
        int textWidth = Math.max(40, panelWidth - 32);
        // Dims the whole screen before drawing the panel, so the main panels show only faintly
        // behind the settings.
        graphics.fill(0, 0, width, height, 0xDD000000);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, withAlpha(guiTheme.panel, 246));
        graphics.outline(panelX, panelY, panelWidth, panelHeight, guiTheme.line);
        graphics.centeredText(font, advancedSettingsOpen ? "Advanced Settings" : "Settings", centerX, panelY + 10, guiTheme.text);
        // In the tightest layout there is no room for descriptions, so only the title and the
        // controls are shown.
        if (!layout.statusVisible()) {
            return;
        }
        int statusY = layout.firstRowY() + layout.statusOffset();
        if (advancedSettingsOpen) {
            graphics.centeredText(font, fitText(webUiStatusLabel(), textWidth), centerX, statusY, guiTheme.muted);
            statusY += layout.rowStep();
            graphics.centeredText(font, fitText(locatorBarStatusLabel(), textWidth), centerX, statusY, guiTheme.muted);
            statusY += layout.rowStep();
            graphics.centeredText(font, fitText(variantHighlightModeStatusLabel(), textWidth), centerX, statusY, guiTheme.muted);
            statusY += layout.rowStep();
            graphics.centeredText(font, fitText(highlightStyleStatusLabel(), textWidth), centerX, statusY, guiTheme.muted);
            statusY += layout.rowStep();
            graphics.centeredText(font, fitText(highlightDelayStatusLabel(), textWidth), centerX, statusY, guiTheme.muted);
            statusY += layout.rowStep();
            String worldName = activeWorld == null ? "current world" : activeWorld.name();
            // The world name is shortened on its own first so that the fixed prefix stays
            // readable; the whole line is then fitted again to the panel width.
            String clearLabel = "Clear indexed chests for " + fitText(worldName, Math.max(40, textWidth - font.width("Clear indexed chests for ")));
            graphics.centeredText(font, fitText(clearLabel, textWidth), centerX, statusY, clearWorldDataConfirm ? guiTheme.warning : guiTheme.muted);
        } else {
            graphics.centeredText(font, fitText(storageGuiThemeStatusLabel(), textWidth), centerX, statusY, guiTheme.muted);
            statusY += layout.rowStep();
            graphics.centeredText(font, fitText(storageGuiScaleStatusLabel(), textWidth), centerX, statusY, guiTheme.muted);
            statusY += layout.rowStep();
            graphics.centeredText(font, fitText(storedItemsRangeStatusLabel(), textWidth), centerX, statusY, guiTheme.muted);
            statusY += layout.rowStep();
            if (autoPullSupported()) {
                graphics.centeredText(font, fitText(autoPullStatusLabel(), textWidth), centerX, statusY, guiTheme.muted);
                statusY += layout.rowStep();
            }
            graphics.centeredText(font, fitText("Open technical and compatibility settings.", textWidth), centerX, statusY, guiTheme.muted);
            statusY += layout.rowStep();
            graphics.centeredText(font, fitText("Open the InvSearch Discord community.", textWidth), centerX, statusY, guiTheme.muted);
        }
    }

    private void drawContainerFilterMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        List<StorageRepository.StoredItemContainerTypeRecord> options = storedItemContainerOptions();
        int menuHeight = containerFilterMenuHeight(options);
        int menuX = containerFilterMenuX();
        int menuY = containerFilterMenuY(menuHeight);
        graphics.fill(menuX, menuY, menuX + CONTAINER_FILTER_MENU_WIDTH, menuY + menuHeight, withAlpha(guiTheme.panel, 250));
        graphics.outline(menuX, menuY, CONTAINER_FILTER_MENU_WIDTH, menuHeight, guiTheme.line);
        if (options.isEmpty()) {
            graphics.text(font, "No indexed containers", menuX + 8, menuY + 8, guiTheme.muted);
            return;
        }
        for (int index = 0; index < options.size(); index++) {
            StorageRepository.StoredItemContainerTypeRecord option = options.get(index);
            // Rows start 4 pixels below the menu top, one every 18 pixels, in the order the
            // repository returns the container types; handleContainerFilterMenuClick uses the same
            // arithmetic to map a click back to a row.
            int rowY = menuY + 4 + index * CONTAINER_FILTER_ROW_HEIGHT;
            boolean hovered = inside(mouseX, mouseY, menuX + 2, rowY, CONTAINER_FILTER_MENU_WIDTH - 4, CONTAINER_FILTER_ROW_HEIGHT);
            if (hovered) {
                graphics.fill(menuX + 2, rowY, menuX + CONTAINER_FILTER_MENU_WIDTH - 2, rowY + CONTAINER_FILTER_ROW_HEIGHT, guiTheme.panelSoft);
                graphics.setComponentTooltipForNextFrame(font, List.of(Component.literal(option.id)), mouseX, mouseY);
            }
            int checkboxX = menuX + 7;
            int checkboxY = rowY + 5;
            graphics.outline(checkboxX, checkboxY, 8, 8, option.included ? guiTheme.accent : guiTheme.lineSoft);
            if (option.included) {
                graphics.fill(checkboxX + 2, checkboxY + 2, checkboxX + 6, checkboxY + 6, guiTheme.accent);
            }
            // Shows the chest count only when it is positive, for example "Chest (12)".
            String count = option.chest_count > 0 ? " (" + option.chest_count + ")" : "";
            graphics.text(font, fitText(option.label + count, CONTAINER_FILTER_MENU_WIDTH - 30), menuX + 22, rowY + 5, option.included ? guiTheme.text : guiTheme.muted);
        }
    }

    private void drawInventory(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, "Stored Items", itemPanelX + 12, itemPanelY + 10, guiTheme.text);
        // Counts distinct item ids across every indexed chest in the world, not only the in-range
        // or matching ones.
        String uniqueCount = uniqueItemCount() + " unique";
        graphics.text(font, uniqueCount, itemPanelX + itemPanelWidth - 12 - font.width(uniqueCount), itemPanelY + 10, guiTheme.muted);

        // Chooses among three empty states: nothing indexed at all, matches existing only beyond
        // the stored-items range, or simply no match for the query.
        if (filteredInventory.isEmpty()) {
            if (allInventory.isEmpty()) {
                graphics.text(font, "No indexed stored items yet.", itemPanelX + 8, itemListY + 8, guiTheme.muted);
                graphics.text(font, "Open chests once so InvSearch can remember their contents.", itemPanelX + 8, itemListY + 20, guiTheme.muted);
                graphics.text(font, "Only previously opened chests can show up here.", itemPanelX + 8, itemListY + 32, guiTheme.muted);
            } else if (matchingItemsOutsideStoredRange) {
                graphics.text(font, fitText("No matches within " + repository.storedItemsMaxDistanceBlocks() + " blocks.", itemPanelWidth - 16), itemPanelX + 8, itemListY + 8, guiTheme.muted);
                graphics.text(font, fitText("Increase Settings > Stored Items.", itemPanelWidth - 16), itemPanelX + 8, itemListY + 20, guiTheme.muted);
            } else {
                graphics.text(font, "No matching stored items.", itemPanelX + 8, itemListY + 8, guiTheme.muted);
            }
            return;
        }

        int columns = itemGridColumns();
        int visibleRows = visibleItemRows();
        int cellHeight = itemCellHeight();
        int cellWidthStep = itemCellWidth();
        for (int visibleRow = 0; visibleRow < visibleRows; visibleRow++) {
            int rowIndex = itemScroll + visibleRow;
            for (int column = 0; column < columns; column++) {
                int index = rowIndex * columns + column;
                if (index >= filteredInventory.size()) {
                    break;
                }
                StorageRepository.InventoryRow row = filteredInventory.get(index);
                // The last column can be clipped by the panel edge; a cell narrower than 18 pixels
                // (a 16-pixel icon plus margin) is skipped rather than drawn cramped.
                int cellX = itemPanelX + 8 + column * cellWidthStep;
                int cellY = itemListY + visibleRow * cellHeight;
                int cellWidth = Math.min(cellWidthStep - 2, itemPanelX + itemPanelWidth - 8 - cellX);
                if (cellWidth < 18) {
                    continue;
                }
                // A cell is selected only when both its item id and its variant hash match, so two
                // NBT variants of the same item highlight separately.
                boolean selected = row.item_id.equals(selectedItem)
                        && Objects.equals(row.nbt_hash, selectedVariantSignature);
                boolean hovered = inside(mouseX, mouseY, cellX, cellY, cellWidth, cellHeight - 2);
                graphics.fill(
                        cellX,
                        cellY,
                        cellX + cellWidth,
                        cellY + cellHeight - 2,
                        selected ? guiTheme.selected : hovered ? guiTheme.panelSoft : guiTheme.cell
                );
                graphics.outline(cellX, cellY, cellWidth, cellHeight - 2, selected ? guiTheme.accent : guiTheme.lineSoft);
                graphics.fakeItem(itemStack(row), cellX + (cellWidth - 16) / 2, cellY + 2);
                graphics.centeredText(
                        font,
                        compactCount(row.total_count),
                        cellX + cellWidth / 2,
                        cellY + cellHeight - 10,
                        guiTheme.warning
                );
                // The asterisk marks a variant that carries enchantments; the names appear in the
                // hover tooltip.
                if (row.enchantments != null && !row.enchantments.isEmpty()) {
                    graphics.text(font, "*", cellX + cellWidth - 8, cellY + 3, guiTheme.accent);
                }
                if (hovered) {
                    graphics.setComponentTooltipForNextFrame(font, inventoryTooltip(row), mouseX, mouseY);
                }
            }
        }
        drawScrollbar(graphics, itemPanelX + itemPanelWidth - SCROLLBAR_WIDTH - 2, itemListY, currentItemListHeight(), itemScroll, visibleRows, itemGridRows());
    }

    private void drawLocations(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        List<StorageRepository.ItemLocationRow> sorted = sortedLocations();
        int textX = locationPanelX + 12;
        int textWidth = Math.max(20, locationPanelWidth - 24);
        String visibleCount = sorted.size() + " visible";
        int visibleWidth = font.width(visibleCount);
        String title = selectedItem.isBlank() ? "Item locations" : selectedItem;
        graphics.text(font, fitText(title, Math.max(20, textWidth - visibleWidth - 12)), textX, locationPanelY + 10, guiTheme.text);
        graphics.text(font, visibleCount, locationPanelX + locationPanelWidth - 12 - visibleWidth, locationPanelY + 10, guiTheme.muted);
        graphics.text(font, sortMode == SortMode.CLOSEST ? "closest first" : "most items first", textX, locationPanelY + 24, guiTheme.muted);

        if (selectedItem.isBlank()) {
            graphics.text(font, fitText("Pick an item to see chest locations.", textWidth), textX, locationListY + 8, guiTheme.muted);
            return;
        }
        if (sorted.isEmpty()) {
            // Tells apart the case where the range slider hid every chest from the case where no
            // indexed chest contains the item.
            String emptyText = distanceLimitBlocks > 0 && !locations.isEmpty()
                    ? "No matching chests within " + distanceLimitBlocks + " blocks."
                    : "No known chests contain this item.";
            graphics.text(
                    font,
                    fitText(emptyText, textWidth),
                    textX,
                    locationListY + 8,
                    guiTheme.muted
            );
            return;
        }

        int visible = visibleLocationRows();
        int rowHeight = locationRowHeight();
        int detailY = smallLayout() ? 14 : compactLayout() ? 13 : 14;
        for (int visibleIndex = 0; visibleIndex < visible; visibleIndex++) {
            int index = locationScroll + visibleIndex;
            if (index >= sorted.size()) {
                break;
            }
            StorageRepository.ItemLocationRow row = sorted.get(index);
            int rowY = locationListY + visibleIndex * rowHeight;
            boolean hovered = inside(mouseX, mouseY, locationPanelX + 6, rowY, locationPanelWidth - 12, rowHeight - 2);
            boolean selected = positionKey(row).equals(selectedLocationKey);
            graphics.fill(
                    locationPanelX + 6,
                    rowY,
                    locationPanelX + locationPanelWidth - 6,
                    rowY + rowHeight - 2,
                    selected ? guiTheme.selected : hovered ? guiTheme.panelSoft : guiTheme.cell
            );
            graphics.outline(locationPanelX + 6, rowY, locationPanelWidth - 12, rowHeight - 2, selected ? guiTheme.accent : guiTheme.lineSoft);

            // The left text is shortened to leave 88 pixels free for the count drawn at the right
            // edge of the same line.
            String location = fitText(dimensionLabel(row.dimension) + " " + coordinateLabel(row), locationPanelWidth - 88);
            String details = fitText(locationDetail(row), locationPanelWidth - 24);
            graphics.text(font, location, locationPanelX + 12, rowY + 3, guiTheme.text);
            graphics.text(font, details, locationPanelX + 12, rowY + detailY, guiTheme.muted);
            String enchantments = enchantmentSummary(row);
            if (!enchantments.isBlank()) {
                graphics.text(font, "*", locationPanelX + locationPanelWidth - 22, rowY + detailY, guiTheme.warning);
            }
            String count = "x" + row.total_count;
            graphics.text(font, count, locationPanelX + locationPanelWidth - 10 - font.width(count), rowY + 3, guiTheme.warning);
        }
        drawScrollbar(graphics, locationPanelX + locationPanelWidth - SCROLLBAR_WIDTH - 2, locationListY, currentLocationListHeight(), locationScroll, visible, sorted.size());
    }

    private void drawRemainingMaterials(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!remainingMaterialsAvailable) {
            return;
        }
        int headerY = currentMaterialHeaderY();
        int listY = currentMaterialListY();
        graphics.fill(itemPanelX + 1, headerY - 2, itemPanelX + itemPanelWidth - 1, headerY + materialHeaderHeight(), guiTheme.scrollbarTrack);
        graphics.outline(itemPanelX + 1, headerY - 2, itemPanelWidth - 2, 1, guiTheme.lineSoft);
        graphics.text(font, materialViewTitle(), itemPanelX + 8, headerY + 4, guiTheme.text);
        // Reserves room for the three header buttons when they are visible, so the status text is
        // right-aligned just left of them.
        int reservedActionsWidth = highlightMaterialsButton != null && highlightMaterialsButton.visible
                ? (smallLayout() ? 216 : 270)
                : 10;
        int statusRight = itemPanelX + itemPanelWidth - reservedActionsWidth;
        String status = fitText(remainingMaterialsStatus, Math.max(36, statusRight - itemPanelX - 112));
        graphics.text(font, status, statusRight - font.width(status), headerY + 4, guiTheme.accent);

        if (showCraftingMaterials) {
            drawCraftingMaterialSections(graphics, mouseX, mouseY, listY);
            return;
        }

        List<StrutrAapeMaterialsClient.MaterialRow> rows = activeMaterialRows();
        if (rows.isEmpty()) {
            // The empty message depends on the view, because the carried bucket can be empty while
            // items are still needed, and the reverse.
            String emptyText = showInventoryMaterials
                    ? "No selected materials found in your inventory."
                    : "No materials needed for the selected placement.";
            graphics.text(font, emptyText, itemPanelX + 8, listY + 8, guiTheme.muted);
            return;
        }

        int columns = materialGridColumns();
        int visibleRows = visibleMaterialRows();
        int cellHeight = materialCellHeight();
        int cellWidth = materialCellWidth();
        for (int visibleRow = 0; visibleRow < visibleRows; visibleRow++) {
            int sectionRow = materialScroll + visibleRow;
            int cellY = listY + visibleRow * cellHeight;
            for (int column = 0; column < columns; column++) {
                int index = sectionRow * columns + column;
                if (index >= rows.size()) {
                    break;
                }
                int cellX = itemPanelX + 8 + column * cellWidth;
                drawMaterialCell(graphics, rows.get(index), cellX, cellY, mouseX, mouseY, showInventoryMaterials, false);
            }
        }
        drawScrollbar(graphics, itemPanelX + itemPanelWidth - SCROLLBAR_WIDTH - 2, listY, currentMaterialListHeight(), materialScroll, visibleRows, materialGridRows());
    }

    private void drawCraftingMaterialSections(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int listY) {
        // The crafting view is laid out in sections: rows of craftable ingredients, then, only
        // when something is missing, one "Missing" header row followed by rows of missing
        // ingredients. materialGridRows() and materialGridEntry() count rows the same way.
        int totalRows = materialGridRows();
        if (totalRows <= 0) {
            // When there is nothing to show, the status is explained in priority order: everything
            // craftable is already carried, otherwise the needed items are in storage, otherwise
            // nothing craftable was found.
            String emptyText = craftingCraftableTargets > 0
                    ? "Crafting ingredients are already in your inventory."
                    : craftingStoredTargets > 0
                        ? "Needed items are already in storage. Click Needed to see chests."
                        : "No craftable ingredients found for needed materials.";
            graphics.text(font, emptyText, itemPanelX + 8, listY + 8, guiTheme.muted);
            return;
        }

        int columns = materialGridColumns();
        int visibleRows = visibleMaterialRows();
        int cellHeight = materialCellHeight();
        int craftRows = gridRows(craftingMaterials.size(), columns);
        for (int visibleRow = 0; visibleRow < visibleRows; visibleRow++) {
            int sectionRow = materialScroll + visibleRow;
            int cellY = listY + visibleRow * cellHeight;
            if (sectionRow < craftRows) {
                drawMaterialGridRow(graphics, craftingMaterials, sectionRow, cellY, mouseX, mouseY, false, false);
            } else if (!craftingMissingMaterials.isEmpty()) {
                int missingHeaderRow = craftRows;
                if (sectionRow == missingHeaderRow) {
                    graphics.text(font, "Missing", itemPanelX + 8, cellY + Math.max(3, (cellHeight - 10) / 2), guiTheme.warning);
                } else {
                    // For example, with 3 craft rows the header is section row 3, and section row
                    // 5 draws row 1 of the missing list.
                    int missingRow = sectionRow - missingHeaderRow - 1;
                    if (missingRow >= 0) {
                        drawMaterialGridRow(graphics, craftingMissingMaterials, missingRow, cellY, mouseX, mouseY, false, true);
                    }
                }
            }
        }
        drawScrollbar(graphics, itemPanelX + itemPanelWidth - SCROLLBAR_WIDTH - 2, listY, currentMaterialListHeight(), materialScroll, visibleRows, totalRows);
    }

    private void drawMaterialGridRow(
            GuiGraphicsExtractor graphics,
            List<StrutrAapeMaterialsClient.MaterialRow> rows,
            int rowIndex,
            int cellY,
            int mouseX,
            int mouseY,
            boolean inInventorySection,
            boolean missingSection
    ) {
        int columns = materialGridColumns();
        int cellWidth = materialCellWidth();
        for (int column = 0; column < columns; column++) {
            int index = rowIndex * columns + column;
            if (index >= rows.size()) {
                break;
            }
            int cellX = itemPanelX + 8 + column * cellWidth;
            drawMaterialCell(graphics, rows.get(index), cellX, cellY, mouseX, mouseY, inInventorySection, missingSection);
        }
    }

    private void drawMaterialCell(
            GuiGraphicsExtractor graphics,
            StrutrAapeMaterialsClient.MaterialRow row,
            int cellX,
            int cellY,
            int mouseX,
            int mouseY,
            boolean inInventorySection,
            boolean missingSection
    ) {
        // Same clipping rule as the item grid. The small number at the top right is the total
        // stored count for the item across all indexed chests, and it is omitted in the small
        // layout for space.
        int cellWidth = Math.min(materialCellWidth() - 2, itemPanelX + itemPanelWidth - 8 - cellX);
        int cellHeight = materialCellHeight();
        if (cellWidth < 18) {
            return;
        }
        String itemId = materialItemId(row);
        boolean hovered = inside(mouseX, mouseY, cellX, cellY, cellWidth, cellHeight - 2);
        graphics.fill(
                cellX,
                cellY,
                cellX + cellWidth,
                cellY + cellHeight - 2,
                hovered ? guiTheme.panelSoft : guiTheme.cell
        );
        graphics.outline(cellX, cellY, cellWidth, cellHeight - 2, hovered ? guiTheme.accent : (missingSection ? guiTheme.warning : guiTheme.lineSoft));
        graphics.fakeItem(itemStack(itemId), cellX + (cellWidth - 16) / 2, cellY + 2);
        int storedCount = storedCountFor(itemId);
        if (!smallLayout()) {
            String storedLabel = compactCount(storedCount);
            int storedX = Math.max(cellX + 1, cellX + cellWidth - font.width(storedLabel) - 2);
            graphics.text(font, storedLabel, storedX, cellY + 2, storedCount > 0 ? guiTheme.accent : guiTheme.muted);
        }
        graphics.centeredText(
                font,
                compactCount(row.count()),
                cellX + cellWidth / 2,
                cellY + cellHeight - 10,
                inInventorySection ? guiTheme.accent : guiTheme.warning
        );
        if (hovered) {
            graphics.setComponentTooltipForNextFrame(font, materialTooltip(row, itemId, storedCount, inInventorySection, missingSection), mouseX, mouseY);
        }
    }

    private void drawMaterialRuleMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (materialRuleTarget == null) {
            return;
        }
        // Three options under a title row. Height is 8 + 4*18 = 80. The position is clamped so the
        // whole menu stays on screen.
        int rows = 3;
        int menuHeight = 8 + (rows + 1) * MATERIAL_RULE_MENU_ROW_HEIGHT;
        int x = clamp(materialRuleMenuX, 4, Math.max(4, width - MATERIAL_RULE_MENU_WIDTH - 4));
        int y = clamp(materialRuleMenuY, 4, Math.max(4, height - menuHeight - 4));
        graphics.fill(x, y, x + MATERIAL_RULE_MENU_WIDTH, y + menuHeight, withAlpha(guiTheme.panel, 240));
        graphics.outline(x, y, MATERIAL_RULE_MENU_WIDTH, menuHeight, guiTheme.accent);
        // The title shows the block id when the row has one, since rules are keyed by that source
        // id; the replace option is only enabled while an item is selected in the stored grid.
        String source = materialSourceId(materialRuleTarget);
        graphics.text(font, fitText(shortItem(source), MATERIAL_RULE_MENU_WIDTH - 12), x + 6, y + 5, guiTheme.accent);
        drawMaterialRuleOption(graphics, mouseX, mouseY, x, y, 0, "Ignore", true);
        String replacement = selectedItem == null ? "" : selectedItem;
        drawMaterialRuleOption(graphics, mouseX, mouseY, x, y, 1,
                replacement.isBlank() ? "Replace: select item" : "Replace: " + shortItem(replacement),
                !replacement.isBlank());
        drawMaterialRuleOption(graphics, mouseX, mouseY, x, y, 2, "Clear rule", true);
    }

    private void drawMaterialRuleOption(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y, int option, String text, boolean enabled) {
        // Option n sits on the (n+1)-th row under the title row; handleMaterialRuleMenuClick
        // inverts this formula.
        int rowY = y + 6 + (option + 1) * MATERIAL_RULE_MENU_ROW_HEIGHT;
        boolean hovered = enabled && inside(mouseX, mouseY, x + 3, rowY - 2, MATERIAL_RULE_MENU_WIDTH - 6, MATERIAL_RULE_MENU_ROW_HEIGHT);
        if (hovered) {
            graphics.fill(x + 3, rowY - 2, x + MATERIAL_RULE_MENU_WIDTH - 3, rowY + MATERIAL_RULE_MENU_ROW_HEIGHT - 2, guiTheme.panelSoft);
        }
        graphics.text(font, fitText(text, MATERIAL_RULE_MENU_WIDTH - 12), x + 6, rowY + 3, enabled ? guiTheme.text : guiTheme.muted);
    }

    /**
     * Repeats the clamping in drawMaterialRuleMenu so clicks hit what was drawn. For example, with
     * the menu at y = 100, a click at y 130 gives (130-100-6)/18 - 1 = 0, the Ignore option. Any
     * click inside the menu is consumed, including the title row and a disabled replace option.
     */
    private boolean handleMaterialRuleMenuClick(double mouseX, double mouseY) {
        int rows = 3;
        int menuHeight = 8 + (rows + 1) * MATERIAL_RULE_MENU_ROW_HEIGHT;
        int x = clamp(materialRuleMenuX, 4, Math.max(4, width - MATERIAL_RULE_MENU_WIDTH - 4));
        int y = clamp(materialRuleMenuY, 4, Math.max(4, height - menuHeight - 4));
        if (!inside(mouseX, mouseY, x, y, MATERIAL_RULE_MENU_WIDTH, menuHeight)) {
            return false;
        }
        int option = ((int) mouseY - y - 6) / MATERIAL_RULE_MENU_ROW_HEIGHT - 1;
        if (option >= 0 && option < rows) {
            StrutrAapeMaterialsClient.MaterialRow target = materialRuleTarget;
            materialRuleTarget = null;
            if (option == 0) {
                applyMaterialRule("ignore", target, "");
            } else if (option == 1 && selectedItem != null && !selectedItem.isBlank()) {
                applyMaterialRule("replace", target, selectedItem);
            } else if (option == 2) {
                applyMaterialRule("clear", target, "");
            }
            return true;
        }
        return true;
    }

    private void openMaterialRuleMenu(StrutrAapeMaterialsClient.MaterialRow material, double mouseX, double mouseY) {
        if (!strutrAapeIntegrationAvailable()) {
            return;
        }
        materialRuleTarget = material;
        materialRuleMenuX = (int) mouseX;
        materialRuleMenuY = (int) mouseY;
    }

    /**
     * Sends the rule change off the client thread. At most one is in flight at a time, and the
     * player, level and world are captured so the reply can be checked against the session that
     * asked.
     */
    private void applyMaterialRule(String action, StrutrAapeMaterialsClient.MaterialRow target, String replacement) {
        if (!strutrAapeIntegrationAvailable() || target == null || materialRuleRequestInFlight) {
            return;
        }
        String source = materialSourceId(target);
        if (source.isBlank()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        StorageChestScanner.WorldScope world = StorageChestScanner.worldScope(minecraft);
        if (world == null) {
            return;
        }
        LocalPlayer requestPlayer = minecraft.player;
        ClientLevel requestLevel = minecraft.level;
        String requestWorld = world.key();
        long request = ++materialRuleRequest;
        materialRuleRequestInFlight = true;
        CompletableFuture.supplyAsync(() -> StrutrAapeMaterialsClient.applyMaterialRule(action, source, replacement))
                .whenComplete((result, error) -> minecraft.execute(() -> {
                    // A newer request or clearStrutrAapeState() has moved the counter on, so this
                    // reply is dropped without touching the in-flight flag.
                    if (request != materialRuleRequest) {
                        return;
                    }
                    materialRuleRequestInFlight = false;
                    if (!materialSessionMatches(requestPlayer, requestLevel, requestWorld)) {
                        return;
                    }
                    // Any failure reports the service's "error" field when present, else
                    // "Unavailable". Success posts a message and forces an immediate materials
                    // refresh so the grid reflects the new rule.
                    if (error != null || result == null || !result.has("available") || !result.get("available").getAsBoolean()) {
                        String reason = result != null && result.has("error") ? result.get("error").getAsString() : "Unavailable";
                        showStatus("[InvSearch] Could not update StrutrAape material rule: " + reason, ChatFormatting.YELLOW);
                        return;
                    }
                    String message = switch (action) {
                        case "ignore" -> "Ignoring " + source + " for StrutrAape materials.";
                        case "replace" -> "Replacing " + source + " with " + replacement + ".";
                        default -> "Cleared StrutrAape material rule for " + source + ".";
                    };
                    showStatus("[InvSearch] " + message, ChatFormatting.AQUA);
                    nextRemainingMaterialsRefreshMillis = 0L;
                    refreshRemainingMaterials(true);
                }));
    }

    private void showStatus(String text, ChatFormatting color) {
        ClientUi.sendSystemMessage(Minecraft.getInstance(), Component.literal(text).withStyle(color));
    }

    /**
     * Typing resets the selection and the location list. A trailing "!" asks the repository to
     * resolve the closest match: the box is rewritten silently with the resolved query and the
     * first result is selected, as if Enter had been pressed.
     */
    private void handleSearchInput(String value) {
        if (suppressSearchResponder) {
            return;
        }
        String searchValue = value == null ? "" : value;
        boolean resolveClosest = searchValue.trim().endsWith("!");
        refreshWorldScope();
        Map<String, Object> result = repository.setActiveHighlightQuery(searchValue);
        String resolvedQuery = String.valueOf(result.getOrDefault("query", ""));
        query = resolveClosest ? resolvedQuery : searchValue;
        selectedItem = "";
        selectedVariantSignature = "";
        selectedLocationKey = "";
        locations = List.of();
        itemScroll = 0;
        locationScroll = 0;
        if (resolveClosest) {
            setSearchBoxValueSilently(resolvedQuery);
        }
        refreshInventory();
        if (resolveClosest) {
            selectCurrentQuery();
        }
    }

    private void setSearchBoxValueSilently(String value) {
        // Skips equal values. The flag is cleared in finally so an exception inside setValue
        // cannot leave the responder permanently muted.
        if (searchBox == null || Objects.equals(searchBox.getValue(), value)) {
            return;
        }
        suppressSearchResponder = true;
        try {
            searchBox.setValue(value);
        } finally {
            suppressSearchResponder = false;
        }
    }

    private static StorageChestScanner.WorldScope liveWorldScope() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.level != null ? StorageChestScanner.worldScope(minecraft) : null;
    }

    /**
     * Called from many paths. Each call pushes the current world and the player's exact position
     * to the repository and drops a located chest from another world. It reports whether the world
     * key changed, in which case all per-world screen state is reset.
     */
    private boolean refreshWorldScope() {
        StorageChestScanner.WorldScope world = liveWorldScope();
        boolean changed = !Objects.equals(activeWorld == null ? null : activeWorld.key(), world == null ? null : world.key());
        activeWorld = world;
        if (world != null) {
            repository.setCurrentWorld(world.key(), world.name());
            Minecraft minecraft = Minecraft.getInstance();
            repository.setCurrentPlayerPosition(
                    world.key(),
                    world.name(),
                    minecraft.level.dimension().identifier().toString(),
                    minecraft.player.getX(),
                    minecraft.player.getY(),
                    minecraft.player.getZ()
            );
            StorageRepository.LocatedChestTarget locatedChest = repository.activeLocatedChest();
            if (locatedChest != null && !Objects.equals(locatedChest.world_key(), world.key())) {
                repository.clearActiveLocatedChest();
            }
        } else {
            repository.clearCurrentWorld();
        }
        if (changed) {
            clearStrutrAapeState();
            selectedItem = "";
            selectedVariantSignature = "";
            selectedLocationKey = "";
            allInventory = List.of();
            inventory = List.of();
            filteredInventory = List.of();
            matchingItemsOutsideStoredRange = false;
            locations = List.of();
            itemScroll = 0;
            locationScroll = 0;
            clearWorldDataConfirm = false;
            containerFilterOpen = false;
        }
        return changed;
    }

    /**
     * Reports a change when the repository revision moved, the position appeared or vanished, or
     * the world or dimension differs. Coordinate changes only count while distance matters,
     * meaning a stored-items range is set or an item is selected, whose location rows carry
     * distances.
     */
    private boolean storageSnapshotChanged() {
        if (repository.dataRevision() != lastStorageRevision) {
            return true;
        }
        StorageRepository.PlayerPositionRecord position = repository.currentPlayerPosition();
        if (position == null || lastStoragePosition == null) {
            return position != lastStoragePosition;
        }
        if (!Objects.equals(position.world_key, lastStoragePosition.world_key)
                || !Objects.equals(position.dimension, lastStoragePosition.dimension)) {
            return true;
        }
        return (repository.storedItemsMaxDistanceBlocks() > 0 || !selectedItem.isBlank())
                && (Double.compare(position.x, lastStoragePosition.x) != 0
                || Double.compare(position.y, lastStoragePosition.y) != 0
                || Double.compare(position.z, lastStoragePosition.z) != 0);
    }

    private void refreshInventory() {
        refreshWorldScope();
        // Holds the repository's monitor so both lists, the revision and the position are read as
        // one consistent snapshot against other code that synchronizes on it.
        synchronized (repository) {
            allInventory = activeWorld == null ? List.of() : new ArrayList<>(repository.globalInventoryVariants(activeWorld.key()));
            inventory = activeWorld == null ? List.of() : new ArrayList<>(
                    repository.globalInventoryVariants(activeWorld.key(), repository.storedItemsMaxDistanceBlocks())
            );
            lastStorageRevision = repository.dataRevision();
            lastStoragePosition = repository.currentPlayerPosition();
        }
        String normalized = StorageSearchText.normalize(query);
        filteredInventory = inventory.stream()
                .filter(row -> StorageSearchText.inventoryRowMatches(row, normalized))
                .sorted(Comparator
                        .comparingInt((StorageRepository.InventoryRow row) -> row.total_count)
                        .reversed()
                        .thenComparing(row -> row.item_id))
                .toList();
        // Checked only when the range is what emptied the results; it scans the unfiltered list
        // with the same normalized query.
        matchingItemsOutsideStoredRange = filteredInventory.isEmpty()
                && repository.storedItemsMaxDistanceBlocks() > 0
                && allInventory.stream().anyMatch(row -> StorageSearchText.inventoryRowMatches(row, normalized));
        nextStorageRefreshMillis = System.currentTimeMillis() + STORAGE_REFRESH_INTERVAL_MS;
        clampItemScroll();
    }

    private void refreshLocations() {
        refreshWorldScope();
        if (activeWorld == null || selectedItem.isBlank()) {
            locations = List.of();
            selectedLocationKey = "";
            locationScroll = 0;
            return;
        }
        List<StorageRepository.ItemLocationRow> refreshedLocations = new ArrayList<>(
                repository.locationsForItemVariant(activeWorld.key(), selectedItem, selectedVariantSignature)
        );
        // Rows failing the validity check are dropped. If any were dropped, the inventory and the
        // locations are read again from the repository so counts and rows stay consistent.
        if (refreshedLocations.removeIf(row -> !knownLocationStillValid(row))) {
            refreshInventory();
            refreshedLocations = new ArrayList<>(
                    repository.locationsForItemVariant(activeWorld.key(), selectedItem, selectedVariantSignature)
            );
        }
        locations = refreshedLocations;
        // A selection that no longer matches any location row is cleared; otherwise the list
        // scrolls to keep it visible.
        if (selectedLocationKey != null
                && !selectedLocationKey.isBlank()
                && locations.stream().noneMatch(row -> positionKey(row).equals(selectedLocationKey))) {
            selectedLocationKey = "";
        }
        clampLocationScroll();
        scrollToSelectedLocation();
    }

    private void refreshRemainingMaterials(boolean force) {
        if (!strutrAapeIntegrationAvailable()) {
            clearStrutrAapeState();
            return;
        }
        // Non-forced calls are throttled to one request every five seconds, and a request already
        // in flight always blocks a new one, forced or not.
        long now = System.currentTimeMillis();
        if (!force && now < nextRemainingMaterialsRefreshMillis) {
            return;
        }
        if (remainingMaterialsRequestInFlight) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        StorageChestScanner.WorldScope world = StorageChestScanner.worldScope(minecraft);
        if (world == null) {
            clearStrutrAapeState();
            return;
        }
        LocalPlayer requestPlayer = minecraft.player;
        ClientLevel requestLevel = minecraft.level;
        String requestWorld = world.key();
        long request = ++remainingMaterialsRequest;
        remainingMaterialsRequestInFlight = true;
        nextRemainingMaterialsRefreshMillis = now + 5000L;
        CompletableFuture.supplyAsync(StrutrAapeMaterialsClient::remainingMaterialsSnapshot)
                .whenComplete((snapshot, error) -> minecraft.execute(() -> {
                    // Stale replies are discarded in order: a newer request, a different player,
                    // level or world, this screen no longer shown, or the integration gone.
                    if (request != remainingMaterialsRequest) {
                        return;
                    }
                    remainingMaterialsRequestInFlight = false;
                    if (!materialSessionMatches(requestPlayer, requestLevel, requestWorld)) {
                        return;
                    }
                    if (ClientUi.screen(Minecraft.getInstance()) != this) {
                        return;
                    }
                    if (!strutrAapeIntegrationAvailable()) {
                        clearStrutrAapeState();
                        return;
                    }
                    if (error != null || snapshot == null) {
                        clearStrutrAapeState();
                        refreshActiveMaterialsHighlight();
                        remainingMaterialsStatus = "Unavailable";
                        clampItemScroll();
                        clampMaterialScroll();
                        clampLocationScroll();
                        return;
                    }
                    remainingMaterialsAvailable = snapshot.available();
                    // Keeps only positive counts, largest first; these rows feed both the buckets
                    // and the Highlight action.
                    requiredMaterials = snapshot.rows().stream()
                            .filter(row -> row.count() > 0)
                            .sorted(Comparator.comparingInt(StrutrAapeMaterialsClient.MaterialRow::count).reversed())
                            .toList();
                    if (!remainingMaterialsAvailable) {
                        remainingMaterials = List.of();
                        inventoryMaterials = List.of();
                        craftingMaterials = List.of();
                        craftingMissingMaterials = List.of();
                    }
                    refreshMaterialBuckets();
                    refreshActiveMaterialsHighlight();
                    if (!remainingMaterialsAvailable) {
                        remainingMaterialsStatus = "Unavailable" + (snapshot.error().isBlank() ? "" : ": " + snapshot.error());
                    }
                    clampItemScroll();
                    clampMaterialScroll();
                    clampLocationScroll();
                }));
    }

    private void clearStrutrAapeState() {
        // Bumping both counters makes any reply still in flight fail its request check and be
        // ignored, which is why the in-flight flags can be reset here safely.
        remainingMaterialsRequest++;
        materialRuleRequest++;
        materialRuleRequestInFlight = false;
        remainingMaterialsAvailable = false;
        remainingMaterialsRequestInFlight = false;
        nextRemainingMaterialsRefreshMillis = 0L;
        nextMaterialBucketRefreshMillis = 0L;
        lastMaterialBucketInventoryCounts = Map.of();
        lastMaterialBucketRequirements = List.of();
        lastMaterialBucketStorageRows = List.of();
        requiredMaterials = List.of();
        remainingMaterials = List.of();
        inventoryMaterials = List.of();
        craftingMaterials = List.of();
        craftingMissingMaterials = List.of();
        craftingStoredTargets = 0;
        craftingStoredItems = 0;
        craftingCraftableTargets = 0;
        materialRuleTarget = null;
        remainingMaterialsStatus = "";
        showInventoryMaterials = false;
        showCraftingMaterials = false;
        materialScroll = 0;
    }

    /**
     * Compares by identity, so a reconnect that creates new player or level objects counts as a
     * different session even in the same world.
     */
    private static boolean materialSessionMatches(Object player, Object level, String worldKey) {
        Minecraft minecraft = Minecraft.getInstance();
        StorageChestScanner.WorldScope world = StorageChestScanner.worldScope(minecraft);
        return minecraft.player == player
                && minecraft.level == level
                && world != null
                && Objects.equals(worldKey, world.key());
    }

    private void refreshMaterialBuckets() {
        refreshMaterialBuckets(repository.currentPlayerInventoryCounts());
    }

    private void refreshMaterialBucketsIfChanged() {
        long now = System.currentTimeMillis();
        if (now < nextMaterialBucketRefreshMillis) {
            return;
        }
        nextMaterialBucketRefreshMillis = now + MATERIAL_BUCKET_REFRESH_INTERVAL_MS;
        Map<String, Integer> currentInventoryCounts = repository.currentPlayerInventoryCounts();
        // Recomputes only when carried counts or required rows differ by value, or allInventory is
        // a different list instance; refreshInventory() always assigns a new list, so any storage
        // refresh triggers one recomputation.
        if (currentInventoryCounts.equals(lastMaterialBucketInventoryCounts)
                && requiredMaterials.equals(lastMaterialBucketRequirements)
                && allInventory == lastMaterialBucketStorageRows) {
            return;
        }
        refreshMaterialBuckets(currentInventoryCounts);
    }

    /**
     * Walks requiredMaterials and covers each row from a working copy of the carried counts. For
     * example, 30 and 30 stone required with 40 carried gives 30 carried and 0 missing for the
     * first row, then 10 carried and 20 missing for the second. Both buckets are sorted by count,
     * largest first.
     */
    private void refreshMaterialBuckets(Map<String, Integer> currentInventoryCounts) {
        if (!remainingMaterialsAvailable) {
            craftingStoredTargets = 0;
            craftingStoredItems = 0;
            craftingCraftableTargets = 0;
            craftingMissingMaterials = List.of();
            return;
        }
        // Stored before computing so that refreshMaterialBucketsIfChanged() can recognise these
        // exact inputs next time.
        lastMaterialBucketInventoryCounts = Map.copyOf(currentInventoryCounts);
        lastMaterialBucketRequirements = requiredMaterials;
        lastMaterialBucketStorageRows = allInventory;
        Map<String, Integer> carriedCounts = new HashMap<>(currentInventoryCounts);
        List<StrutrAapeMaterialsClient.MaterialRow> needed = new ArrayList<>();
        List<StrutrAapeMaterialsClient.MaterialRow> carried = new ArrayList<>();
        for (StrutrAapeMaterialsClient.MaterialRow row : requiredMaterials) {
            String itemId = materialItemId(row);
            int count = Math.max(0, row.count());
            int covered = Math.min(count, Math.max(0, carriedCounts.getOrDefault(itemId, 0)));
            if (covered > 0) {
                carried.add(materialWithCount(row, covered));
                carriedCounts.put(itemId, carriedCounts.getOrDefault(itemId, 0) - covered);
            }
            int missing = count - covered;
            if (missing > 0) {
                needed.add(materialWithCount(row, missing));
            }
        }
        remainingMaterials = needed.stream()
                .sorted(Comparator.comparingInt(StrutrAapeMaterialsClient.MaterialRow::count).reversed())
                .toList();
        inventoryMaterials = carried.stream()
                .sorted(Comparator.comparingInt(StrutrAapeMaterialsClient.MaterialRow::count).reversed())
                .toList();
        NeededCraftingMaterials.CraftingMaterialsResult crafting =
                NeededCraftingMaterials.calculate(remainingMaterials, allInventory);
        // When the crafting calculation reports itself unavailable, the rows and craftable count
        // are blanked but the stored counts are still taken.
        craftingMaterials = crafting.available() ? crafting.rows() : List.of();
        craftingMissingMaterials = crafting.available() ? crafting.missingRows() : List.of();
        craftingCraftableTargets = crafting.available() ? crafting.craftableTargets() : 0;
        craftingStoredTargets = crafting.storedTargets();
        craftingStoredItems = crafting.storedItems();
        if (showCraftingMaterials) {
            remainingMaterialsStatus = crafting.available() ? craftingStatus() : "Crafting unavailable";
        } else {
            remainingMaterialsStatus = remainingMaterials.size() + " needed"
                    + (inventoryMaterials.isEmpty() ? "" : " / " + inventoryMaterials.size() + " in inv");
        }
    }

    private String craftingStatus() {
        // Storage-only and ready-in-inventory outcomes get short messages; otherwise it reads like
        // "4 craft items / 1 missing / 2 in storage".
        if (craftingStoredTargets > 0 && craftingMaterials.isEmpty()) {
            return "Get " + craftingStoredTargets + " from storage";
        }
        if (craftingCraftableTargets > 0 && craftingMaterials.isEmpty() && craftingMissingMaterials.isEmpty()) {
            return "Ready in inventory";
        }
        return craftingMaterials.size() + " craft items"
                + (craftingMissingMaterials.isEmpty() ? "" : " / " + craftingMissingMaterials.size() + " missing")
                + (craftingStoredTargets > 0 ? " / " + craftingStoredTargets + " in storage" : "");
    }

    /**
     * Re-applies an active materials highlight with fresh rows after a snapshot, so the
     * highlighted chests follow changes in the schematic.
     */
    private void refreshActiveMaterialsHighlight() {
        if (!strutrAapeIntegrationAvailable() || !materialsHighlightActive()) {
            return;
        }
        if (!remainingMaterialsAvailable) {
            return;
        }
        applyMaterialHighlight(highlightMaterialRows());
    }

    /**
     * Copies a row with a new count and recomputes the stack split. For example, 130 with a stack
     * size of 64 gives 2 stacks and 2 left over. A stack size of 0 or less is treated as 1.
     */
    private static StrutrAapeMaterialsClient.MaterialRow materialWithCount(StrutrAapeMaterialsClient.MaterialRow row, int count) {
        int maxStackSize = Math.max(1, row.maxStackSize());
        return new StrutrAapeMaterialsClient.MaterialRow(
                row.blockId(),
                row.itemId(),
                count,
                maxStackSize,
                count / maxStackSize,
                count % maxStackSize
        );
    }

    /**
     * Falls back to the block id when the row has no item id.
     */
    private static String materialItemId(StrutrAapeMaterialsClient.MaterialRow row) {
        return row.itemId().isBlank() ? row.blockId() : row.itemId();
    }

    /**
     * Rules are keyed by block id when there is one, else by the item id.
     */
    private static String materialSourceId(StrutrAapeMaterialsClient.MaterialRow row) {
        return row.blockId().isBlank() ? materialItemId(row) : row.blockId();
    }

    /**
     * Selecting a cell pins the exact variant: the search text becomes the item id, the repository
     * highlights that variant, and the location list is rebuilt for it.
     */
    private void selectItem(StorageRepository.InventoryRow row) {
        selectedItem = row.item_id;
        selectedVariantSignature = row.nbt_hash == null ? "" : row.nbt_hash;
        selectedLocationKey = "";
        query = row.item_id;
        setSearchBoxValueSilently(row.item_id);
        repository.setActiveHighlightItemVariant(row.item_id, selectedVariantSignature);
        refreshInventory();
        refreshLocations();
        updateButtonStates();
    }

    /**
     * A material has no NBT variant, so it selects by item id only and highlights it through the
     * item-id set instead of a variant.
     */
    private void selectMaterial(StrutrAapeMaterialsClient.MaterialRow row) {
        if (!strutrAapeIntegrationAvailable()) {
            return;
        }
        String itemId = row.itemId().isBlank() ? row.blockId() : row.itemId();
        if (itemId.isBlank()) {
            return;
        }
        selectedItem = itemId;
        selectedVariantSignature = null;
        selectedLocationKey = "";
        query = itemId;
        locationScroll = 0;
        setSearchBoxValueSilently(itemId);
        repository.setActiveHighlightItemIds(List.of(itemId));
        refreshInventory();
        refreshLocations();
        updateButtonStates();
    }

    /**
     * An exact item-id match among the results wins; otherwise the first result, the one with the
     * highest count, is selected. A blank query does nothing.
     */
    private void selectCurrentQuery() {
        String normalized = query.trim();
        if (normalized.isBlank()) {
            return;
        }
        for (StorageRepository.InventoryRow row : filteredInventory) {
            if (row.item_id.equals(normalized)) {
                selectItem(row);
                return;
            }
        }
        if (!filteredInventory.isEmpty()) {
            selectItem(filteredInventory.getFirst());
        }
    }

    private void clearSearch() {
        query = "";
        selectedItem = "";
        selectedVariantSignature = "";
        selectedLocationKey = "";
        itemScroll = 0;
        locationScroll = 0;
        locations = List.of();
        if (searchBox != null) {
            searchBox.setValue("");
        }
        repository.setActiveHighlightQuery("");
        refreshInventory();
        updateButtonStates();
    }

    private void toggleNeededMaterialsHighlight() {
        if (!strutrAapeIntegrationAvailable()) {
            return;
        }
        List<StrutrAapeMaterialsClient.MaterialRow> highlightRows = highlightMaterialRows();
        List<String> itemIds = highlightMaterialItemIds(highlightRows);
        // Acts as a toggle: an active materials highlight is cleared. Otherwise, provided there
        // are item ids to highlight, the search and selection are cleared first so the highlight
        // is the only active one.
        if (materialsHighlightActive()) {
            repository.setActiveHighlightItemIds(List.of());
        } else if (!itemIds.isEmpty()) {
            query = "";
            selectedItem = "";
            selectedVariantSignature = "";
            selectedLocationKey = "";
            locations = List.of();
            locationScroll = 0;
            if (searchBox != null && !searchBox.getValue().isBlank()) {
                searchBox.setValue("");
            }
            applyMaterialHighlight(highlightRows);
            refreshInventory();
        }
        updateButtonStates();
    }

    private void toggleMaterialInventoryView() {
        if (!strutrAapeIntegrationAvailable()) {
            return;
        }
        // The inventory and crafting views are mutually exclusive; turning one on turns the other
        // off, and turning it off returns to the needed view.
        showInventoryMaterials = !showInventoryMaterials;
        if (showInventoryMaterials) {
            showCraftingMaterials = false;
        }
        materialScroll = 0;
        updateButtonStates();
    }

    private void toggleMaterialCraftingView() {
        if (!strutrAapeIntegrationAvailable()) {
            return;
        }
        showCraftingMaterials = !showCraftingMaterials;
        if (showCraftingMaterials) {
            showInventoryMaterials = false;
        }
        materialScroll = 0;
        // Buckets are recomputed immediately so the crafting rows and status exist. A materials
        // highlight that is active is switched to match the newly chosen view.
        refreshMaterialBuckets();
        if (materialsHighlightActive()) {
            applyMaterialHighlight(highlightMaterialRows());
        }
        updateButtonStates();
    }

    private void setSortMode(SortMode sortMode) {
        this.sortMode = sortMode;
        locationScroll = 0;
        updateButtonStates();
    }

    /**
     * Brings every widget in line with the current flags, and is called at the end of nearly every
     * action. The main widgets show only while settings are closed. Each settings control shows
     * only on its own page.
     */
    private void updateButtonStates() {
        boolean mainVisible = !settingsOpen;
        if (hideChestButton != null) {
            hideChestButton.visible = mainVisible;
            // Hide needs an explicit row selection, unlike Look, which falls back to the first
            // sorted row.
            hideChestButton.active = mainVisible && explicitlySelectedLocation() != null;
        }
        if (hiddenChestsButton != null) {
            hiddenChestsButton.visible = mainVisible;
        }
        if (searchBox != null) {
            searchBox.visible = mainVisible;
        }
        if (clearButton != null) {
            clearButton.visible = mainVisible;
        }
        if (containerFilterButton != null) {
            containerFilterButton.visible = mainVisible;
            containerFilterButton.active = mainVisible;
            containerFilterButton.setMessage(Component.literal(storedItemsContainerButtonLabel()));
        }
        if (closestButton != null) {
            closestButton.visible = mainVisible;
            // Narrow sort buttons get one-character labels; an asterisk or brackets mark the
            // active sort mode.
            boolean tiny = closestButton.getWidth() < 36;
            closestButton.setMessage(Component.literal(tiny
                    ? (sortMode == SortMode.CLOSEST ? "N*" : "N")
                    : (sortMode == SortMode.CLOSEST ? "[Near]" : "Near")));
        }
        if (amountButton != null) {
            amountButton.visible = mainVisible;
            boolean tiny = amountButton.getWidth() < 36;
            amountButton.setMessage(Component.literal(tiny
                    ? (sortMode == SortMode.AMOUNT ? "#*" : "#")
                    : (sortMode == SortMode.AMOUNT ? "[Amt]" : "Amt")));
        }
        if (lookAtTargetButton != null) {
            List<StorageRepository.ItemLocationRow> sorted = sortedLocations();
            lookAtTargetButton.visible = mainVisible;
            lookAtTargetButton.active = mainVisible && !sorted.isEmpty();
            lookAtTargetButton.setMessage(Component.literal("Look"));
        }
        if (distanceSlider != null) {
            distanceSlider.visible = mainVisible;
            // The range slider only matters while something is being located: a query, a selected
            // item or a highlighted id set.
            distanceSlider.active = mainVisible && (!query.isBlank() || !selectedItem.isBlank() || !repository.activeHighlightItemIds().isEmpty());
            distanceSlider.syncFromDistance(distanceLimitBlocks);
        }
        if (settingsButton != null) {
            settingsButton.visible = mainVisible;
        }
        if (craftingMaterialsButton != null) {
            boolean show = remainingMaterialsAvailable && mainVisible;
            int buttonWidth = smallLayout() ? 48 : 58;
            craftingMaterialsButton.visible = show;
            // Crafting stays enabled while its view is open even when empty, so the user can
            // always switch back.
            craftingMaterialsButton.active = show && (!craftingMaterials.isEmpty() || showCraftingMaterials);
            craftingMaterialsButton.setWidth(buttonWidth);
            // The three material buttons are right-aligned in the material header with 3-pixel
            // gaps. With a width of 58, Highlight starts 66 pixels from the panel edge, Inventory
            // 127 and Crafting 188.
            craftingMaterialsButton.setX(itemPanelX + itemPanelWidth - (buttonWidth * 3 + 14));
            craftingMaterialsButton.setY(currentMaterialHeaderY());
            craftingMaterialsButton.setMessage(Component.literal(showCraftingMaterials ? "Needed" : "Craft"));
        }
        if (highlightMaterialsButton != null) {
            List<String> itemIds = highlightMaterialItemIds(highlightMaterialRows());
            boolean show = remainingMaterialsAvailable && mainVisible;
            int buttonWidth = smallLayout() ? 48 : 58;
            highlightMaterialsButton.visible = show;
            highlightMaterialsButton.active = show && (materialsHighlightActive() || !itemIds.isEmpty());
            highlightMaterialsButton.setWidth(buttonWidth);
            highlightMaterialsButton.setX(itemPanelX + itemPanelWidth - (buttonWidth + 8));
            highlightMaterialsButton.setY(currentMaterialHeaderY());
            highlightMaterialsButton.setMessage(Component.literal(materialsHighlightActive() ? "Clear" : (showCraftingMaterials ? "Craft HL" : "Highlight")));
        }
        if (inventoryMaterialsButton != null) {
            boolean show = remainingMaterialsAvailable && mainVisible;
            int buttonWidth = smallLayout() ? 48 : 58;
            inventoryMaterialsButton.visible = show;
            inventoryMaterialsButton.active = show && !inventoryMaterials.isEmpty();
            inventoryMaterialsButton.setWidth(buttonWidth);
            inventoryMaterialsButton.setX(itemPanelX + itemPanelWidth - (buttonWidth * 2 + 11));
            inventoryMaterialsButton.setY(currentMaterialHeaderY());
            inventoryMaterialsButton.setMessage(Component.literal(showInventoryMaterials ? "Needed" : "Inventory"));
        }
        // Positions are refreshed before visibility so that a page switch shows controls in their
        // new rows.
        if (settingsOpen) {
            layoutSettingsWidgets();
        }
        boolean mainSettingsVisible = settingsOpen && !advancedSettingsOpen;
        boolean advancedSettingsVisible = settingsOpen && advancedSettingsOpen;
        if (closeSettingsButton != null) {
            closeSettingsButton.visible = settingsOpen;
            closeSettingsButton.active = settingsOpen;
            closeSettingsButton.setMessage(Component.literal(advancedSettingsOpen ? "Back" : "Done"));
        }
        if (webUiButton != null) {
            webUiButton.visible = advancedSettingsVisible;
            webUiButton.active = advancedSettingsVisible;
            // Shows On only when the setting is enabled and the server actually started, matching
            // what toggleWebUi() treats as enabled.
            webUiButton.setMessage(Component.literal(StorageIndexerMod.webUiEnabled() && StorageIndexerMod.storageServerStarted() ? "Web UI: On" : "Web UI: Off"));
        }
        if (locatorBarButton != null) {
            locatorBarButton.visible = advancedSettingsVisible;
            locatorBarButton.active = advancedSettingsVisible;
            locatorBarButton.setMessage(Component.literal(repository.locatorBarEnabled() ? "Locator Bar: On" : "Locator Bar: Off"));
        }
        if (autoPullButton != null) {
            boolean show = mainSettingsVisible && autoPullSupported();
            autoPullButton.visible = show;
            autoPullButton.active = show;
            autoPullButton.setMessage(Component.literal(repository.autoPullHighlightedEnabled() ? "Auto Pull: On" : "Auto Pull: Off"));
        }
        if (variantHighlightModeButton != null) {
            variantHighlightModeButton.visible = advancedSettingsVisible;
            variantHighlightModeButton.active = advancedSettingsVisible;
            variantHighlightModeButton.setMessage(Component.literal("NBT Match: " + variantHighlightModeLabel()));
        }
        if (highlightStyleButton != null) {
            highlightStyleButton.visible = advancedSettingsVisible;
            highlightStyleButton.active = advancedSettingsVisible;
            highlightStyleButton.setMessage(Component.literal("Highlight Style: " + repository.highlightStyle().label));
        }
        if (guiScaleButton != null) {
            guiScaleButton.visible = mainSettingsVisible;
            guiScaleButton.active = mainSettingsVisible;
            guiScaleButton.setMessage(Component.literal("GUI Size: " + storageGuiScaleModeLabel()));
        }
        if (guiThemeButton != null) {
            guiThemeButton.visible = mainSettingsVisible;
            guiThemeButton.active = mainSettingsVisible;
            guiThemeButton.setMessage(Component.literal("Theme: " + guiTheme.label));
        }
        if (storedItemsRangeSlider != null) {
            storedItemsRangeSlider.visible = mainSettingsVisible;
            storedItemsRangeSlider.active = mainSettingsVisible;
            storedItemsRangeSlider.syncFromDistance(repository.storedItemsMaxDistanceBlocks());
        }
        if (advancedSettingsButton != null) {
            advancedSettingsButton.visible = mainSettingsVisible;
            advancedSettingsButton.active = mainSettingsVisible;
        }
        if (discordButton != null) {
            discordButton.visible = mainSettingsVisible;
            discordButton.active = mainSettingsVisible;
        }
        if (highlightDelaySlider != null) {
            highlightDelaySlider.visible = advancedSettingsVisible;
            highlightDelaySlider.active = advancedSettingsVisible;
            highlightDelaySlider.syncFromDelay(repository.itemHighlightDelayMillis());
        }
        if (clearWorldDataButton != null) {
            clearWorldDataButton.visible = advancedSettingsVisible;
            clearWorldDataButton.active = advancedSettingsVisible && activeWorld != null;
            clearWorldDataButton.setMessage(Component.literal(clearWorldDataConfirm ? "Confirm clear world data" : "Clear world data"));
        }
    }

    /**
     * Only a live location in the current world is recorded. A stale one triggers a full refresh
     * and a chat notice instead. On success the chest's world, dimension and coordinates are
     * handed to the repository as JSON, and true is returned.
     */
    private boolean locateChest(StorageRepository.ItemLocationRow row) {
        if (!locationBelongsToCurrentWorld(row)) {
            return false;
        }
        if (!knownLocationStillValid(row)) {
            showStatus("[InvSearch] Removed stale chest location from the index.", ChatFormatting.YELLOW);
            refreshInventory();
            refreshLocations();
            updateButtonStates();
            return false;
        }
        selectedLocationKey = positionKey(row);
        JsonObject input = new JsonObject();
        input.addProperty("worldKey", row.world_key);
        input.addProperty("worldName", row.world_name);
        input.addProperty("dimension", row.dimension);
        input.addProperty("x", row.x);
        input.addProperty("y", row.y);
        input.addProperty("z", row.z);
        repository.setActiveLocatedChest(input);
        updateButtonStates();
        return true;
    }

    private void toggleLocatedChest(StorageRepository.ItemLocationRow row) {
        if (!locationBelongsToCurrentWorld(row)) {
            return;
        }
        if (positionKey(row).equals(selectedLocationKey)) {
            selectedLocationKey = "";
            repository.clearActiveLocatedChest();
            updateButtonStates();
            return;
        }
        locateChest(row);
    }

    private void lookAtSelectedLocation() {
        StorageRepository.ItemLocationRow row = selectedLocation(sortedLocations());
        if (row == null) {
            return;
        }
        // Closes the screen only when the chest was located and the camera could turn to it; a
        // chest in another dimension stays on screen with a chat notice.
        if (locateChest(row) && lookAtChest(row)) {
            closeStorageScreen();
        }
    }

    private boolean lookAtChest(StorageRepository.ItemLocationRow row) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || row == null) {
            return false;
        }
        if (!locationBelongsToCurrentWorld(row)) {
            return false;
        }
        String activeDimension = minecraft.level.dimension().identifier().toString();
        if (!Objects.equals(row.dimension, activeDimension)) {
            showStatus("[InvSearch] That chest is in " + dimensionLabel(row.dimension) + ".", ChatFormatting.YELLOW);
            return false;
        }
        // Aims at the centre of the block by adding 0.5 to each integer coordinate.
        minecraft.player.lookAt(
                EntityAnchorArgument.Anchor.EYES,
                new Vec3(row.x + 0.5D, row.y + 0.5D, row.z + 0.5D)
        );
        return true;
    }

    private boolean locationBelongsToCurrentWorld(StorageRepository.ItemLocationRow row) {
        StorageChestScanner.WorldScope world = liveWorldScope();
        if (world == null || row == null) {
            return false;
        }
        // A mismatched row means the list was built for another world, so it is reloaded in
        // addition to warning the player.
        if (!Objects.equals(row.world_key, world.key())) {
            showStatus("[InvSearch] That chest belongs to a different world or server.", ChatFormatting.YELLOW);
            refreshInventory();
            refreshLocations();
            updateButtonStates();
            return false;
        }
        return true;
    }

    private boolean knownLocationStillValid(StorageRepository.ItemLocationRow row) {
        // A null row is kept, so a missing row is never reported as stale.
        if (row == null) {
            return true;
        }
        return StorageKnownChestValidator.keepOrRemove(
                Minecraft.getInstance(),
                repository,
                row.world_key,
                row.dimension,
                row.x,
                row.y,
                row.z,
                row.container_type
        );
    }

    /**
     * Returns the explicitly selected row when present in the given list, else the first row,
     * which is the closest or largest depending on the sort mode.
     */
    private StorageRepository.ItemLocationRow selectedLocation(List<StorageRepository.ItemLocationRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        if (selectedLocationKey != null && !selectedLocationKey.isBlank()) {
            for (StorageRepository.ItemLocationRow row : rows) {
                if (positionKey(row).equals(selectedLocationKey)) {
                    return row;
                }
            }
        }
        return rows.getFirst();
    }

    private StorageRepository.ItemLocationRow explicitlySelectedLocation() {
        return sortedLocations().stream()
                .filter(row -> positionKey(row).equals(selectedLocationKey))
                .findFirst()
                .orElse(null);
    }

    private void hideSelectedChest() {
        StorageRepository.ItemLocationRow row = explicitlySelectedLocation();
        if (row == null || !locationBelongsToCurrentWorld(row)) {
            return;
        }
        // After hiding, the stored items, locations and material buckets are all rebuilt, since
        // the chest's contents no longer count anywhere.
        repository.setChestHidden(row.chest_id, true);
        selectedLocationKey = "";
        refreshInventory();
        refreshLocations();
        refreshMaterialBuckets();
        updateButtonStates();
    }

    private void openHiddenChests() {
        containerFilterOpen = false;
        ClientUi.setScreen(Minecraft.getInstance(), new StorageHiddenContainersScreen(this, repository));
    }

    private void openSettings() {
        settingsOpen = true;
        advancedSettingsOpen = false;
        containerFilterOpen = false;
        clearWorldDataConfirm = false;
        updateButtonStates();
    }

    private void openAdvancedSettings() {
        advancedSettingsOpen = true;
        clearWorldDataConfirm = false;
        updateButtonStates();
    }

    private void closeStorageScreen() {
        beginCloseAnimation();
    }

    private void closeSettings() {
        settingsOpen = false;
        advancedSettingsOpen = false;
        containerFilterOpen = false;
        clearWorldDataConfirm = false;
        updateButtonStates();
    }

    private void closeSettingsPage() {
        if (advancedSettingsOpen) {
            advancedSettingsOpen = false;
            clearWorldDataConfirm = false;
            updateButtonStates();
            return;
        }
        closeSettings();
    }

    private void openCommunityDiscord() {
        try {
            // Desktop.getDesktop() and browse() can throw in headless or unsupported environments.
            // The fallback posts a clickable chat link, but only when a player exists to receive
            // it.
            Desktop.getDesktop().browse(URI.create(DISCORD_URL));
        } catch (RuntimeException | IOException error) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player != null) {
                ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] ")
                        .withStyle(ChatFormatting.GREEN)
                        .append(Component.literal("Join Discord")
                                .withStyle(style -> style
                                        .withColor(ChatFormatting.AQUA)
                                        .withUnderlined(true)
                                        .withClickEvent(new ClickEvent.OpenUrl(URI.create(DISCORD_URL)))))
                        .append(Component.literal(" " + DISCORD_URL).withStyle(ChatFormatting.GRAY)));
            }
        }
    }

    private String webUiStatusLabel() {
        if (!StorageIndexerMod.webUiEnabled() || !StorageIndexerMod.storageServerStarted()) {
            return "Web dashboard is disabled.";
        }
        return "Web dashboard is running at " + StorageIndexerMod.storageUrl();
    }

    private String locatorBarStatusLabel() {
        return repository.locatorBarEnabled()
                ? "Chest markers can appear on Minecraft's locator bar."
                : "Chest markers are hidden from Minecraft's locator bar.";
    }

    private boolean autoPullSupported() {
        return StorageAutoPullControls.available();
    }

    private boolean strutrAapeIntegrationAvailable() {
        return StorageIndexerMod.strutrAapeInstalled();
    }

    private String autoPullStatusLabel() {
        return repository.autoPullHighlightedEnabled()
                ? "Opening a highlighted chest will pull highlighted items."
                : "Highlighted items stay in chests until you take them.";
    }

    private String variantHighlightModeStatusLabel() {
        return repository.looseVariantHighlightsEnabled()
                ? "Loose: same enchantment with other levels is highlighted too."
                : "Strict: only the exact clicked NBT variant is highlighted.";
    }

    private String highlightStyleStatusLabel() {
        return repository.highlightStyle() == StorageHighlightStyle.CUSTOM
                ? "Custom uses your saved container, item, and book colors."
                : "Default uses InvSearch colors and detailed highlight effects.";
    }

    private String highlightDelayStatusLabel() {
        int delayMillis = repository.itemHighlightDelayMillis();
        return delayMillis <= 0
                ? "Highlights appear as soon as the chest interface renders."
                : "Highlights wait " + delayMillis + " ms after the chest interface opens.";
    }

    private String storageGuiScaleStatusLabel() {
        return switch (repository.storageGuiScaleMode()) {
            case "normal" -> "InvSearch uses the full storage layout.";
            case "compact" -> "InvSearch uses tighter panels and item grids.";
            case "small" -> "InvSearch uses its smallest layout for high GUI scale.";
            default -> "InvSearch chooses a layout based on Minecraft GUI scale.";
        };
    }

    private String storageGuiThemeStatusLabel() {
        return switch (guiTheme) {
            case OCEAN -> "Ocean uses cool panels with a bright cyan accent.";
            case CLASSIC -> "Classic uses neutral panels with a green accent.";
            case PASTEL_PINK -> "Pastel Pink uses soft rose accents with light blue counts.";
            case HIGH_CONTRAST -> "High Contrast uses stronger borders and brighter text.";
        };
    }

    private String storedItemsRangeStatusLabel() {
        int range = repository.storedItemsMaxDistanceBlocks();
        if (range <= 0) {
            return "Stored Items shows every indexed chest.";
        }
        if (repository.currentPlayerPosition() == null) {
            return "Stored Items waits for player position.";
        }
        return "Stored Items uses chests within " + range + " blocks.";
    }

    private String storedItemsContainerButtonLabel() {
        List<StorageRepository.StoredItemContainerTypeRecord> options = storedItemContainerOptions();
        if (options.isEmpty()) {
            return "Types";
        }
        // The label shows a fraction only when some types are excluded, for example "Types 3/5".
        long included = options.stream().filter(option -> option.included).count();
        return included == options.size() ? "Types" : "Types " + included + "/" + options.size();
    }

    private String storedItemsContainerStatusLabel() {
        List<StorageRepository.StoredItemContainerTypeRecord> options = storedItemContainerOptions();
        if (options.isEmpty()) {
            return "Stored Items has no indexed container types.";
        }
        long included = options.stream().filter(option -> option.included).count();
        return "Stored Items includes " + included + " of " + options.size() + " container types.";
    }

    private List<StorageRepository.StoredItemContainerTypeRecord> storedItemContainerOptions() {
        return activeWorld == null ? List.of() : repository.storedItemContainerTypes(activeWorld.key());
    }

    private void toggleContainerFilterMenu() {
        containerFilterOpen = !containerFilterOpen;
        clearWorldDataConfirm = false;
        updateButtonStates();
    }

    private boolean handleContainerFilterMenuClick(double mouseX, double mouseY) {
        List<StorageRepository.StoredItemContainerTypeRecord> options = storedItemContainerOptions();
        int menuHeight = containerFilterMenuHeight(options);
        int menuX = containerFilterMenuX();
        int menuY = containerFilterMenuY(menuHeight);
        if (!inside(mouseX, mouseY, menuX, menuY, CONTAINER_FILTER_MENU_WIDTH, menuHeight)) {
            return false;
        }
        // Rows start 4 pixels below the menu top; the cast truncates toward zero, so the index is
        // the row whose band contains the click. Toggling a type also clears the location
        // selection, since that chest may have been excluded.
        int index = (int) ((mouseY - menuY - 4.0D) / CONTAINER_FILTER_ROW_HEIGHT);
        if (index >= 0 && index < options.size()) {
            StorageRepository.StoredItemContainerTypeRecord option = options.get(index);
            repository.setStoredItemContainerTypeIncluded(option.id, !option.included);
            selectedLocationKey = "";
            refreshInventory();
            refreshLocations();
        }
        clearWorldDataConfirm = false;
        updateButtonStates();
        return true;
    }

    private int containerFilterMenuHeight(List<StorageRepository.StoredItemContainerTypeRecord> options) {
        // At least 24 pixels tall so the "No indexed containers" message fits when the list is
        // empty.
        return Math.max(24, 8 + options.size() * CONTAINER_FILTER_ROW_HEIGHT);
    }

    private int containerFilterMenuX() {
        if (containerFilterButton == null) {
            return 4;
        }
        // Aligned with the Types button but clamped to keep all 204 pixels on screen.
        return clamp(containerFilterButton.getX(), 4, Math.max(4, width - CONTAINER_FILTER_MENU_WIDTH - 4));
    }

    private int containerFilterMenuY(int menuHeight) {
        if (containerFilterButton == null) {
            return 4;
        }
        // Opens below the Types button when it fits above the bottom margin, otherwise above it,
        // never higher than 4 pixels from the top.
        int below = containerFilterButton.getY() + containerFilterButton.getHeight() + 2;
        if (below + menuHeight <= height - 4) {
            return below;
        }
        return Math.max(4, containerFilterButton.getY() - menuHeight - 2);
    }

    private String storageGuiScaleModeLabel() {
        return switch (repository.storageGuiScaleMode()) {
            case "normal" -> "Normal";
            case "compact" -> "Compact";
            case "small" -> "Small";
            default -> "Auto";
        };
    }

    private String variantHighlightModeLabel() {
        return repository.looseVariantHighlightsEnabled() ? "Loose" : "Strict";
    }

    private void toggleWebUi() {
        // Enabling is chosen whenever the setting is off or the server is not running, so a failed
        // start can be retried by clicking again. Which chat message appears depends on whether
        // the repository call reported a change.
        boolean nextEnabled = !StorageIndexerMod.webUiEnabled() || !StorageIndexerMod.storageServerStarted();
        boolean changed = StorageIndexerMod.setWebUiEnabled(nextEnabled);
        clearWorldDataConfirm = false;
        updateButtonStates();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        if (nextEnabled && changed && StorageIndexerMod.storageServerStarted()) {
            String url = StorageIndexerMod.storageUrl();
            ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] ")
                    .withStyle(ChatFormatting.GREEN)
                    .append(Component.literal("Web UI enabled: ").withStyle(ChatFormatting.AQUA))
                    .append(Component.literal(url)
                            .withStyle(style -> style
                                    .withColor(ChatFormatting.AQUA)
                                    .withUnderlined(true)
                                    .withClickEvent(new ClickEvent.OpenUrl(URI.create(url))))));
        } else if (!nextEnabled && changed) {
            ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] Web UI disabled.").withStyle(ChatFormatting.YELLOW));
        } else {
            ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] Could not change Web UI setting.").withStyle(ChatFormatting.RED));
        }
    }

    private void toggleLocatorBar() {
        // The locator bar waypoints are re-synced at once so the markers appear or disappear
        // without waiting for another trigger.
        boolean enabled = repository.setLocatorBarEnabled(!repository.locatorBarEnabled());
        clearWorldDataConfirm = false;
        StorageLocatorBarWaypoints.sync(Minecraft.getInstance());
        updateButtonStates();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] Locator bar chest markers are ")
                    .withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(enabled ? "on" : "off").withStyle(enabled ? ChatFormatting.AQUA : ChatFormatting.GRAY)));
        }
    }

    private void toggleAutoPull() {
        if (!autoPullSupported()) {
            return;
        }
        boolean enabled = repository.setAutoPullHighlightedEnabled(!repository.autoPullHighlightedEnabled());
        clearWorldDataConfirm = false;
        updateButtonStates();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] Auto pull highlighted items is ")
                    .withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(enabled ? "on" : "off")
                            .withStyle(enabled ? ChatFormatting.AQUA : ChatFormatting.GRAY)));
        }
    }

    private void cycleVariantHighlightMode() {
        String mode = repository.cycleVariantHighlightMode();
        clearWorldDataConfirm = false;
        updateButtonStates();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] NBT highlight matching is ")
                    .withStyle(ChatFormatting.GREEN)
                    .append(Component.literal("strict".equals(mode) ? "strict" : "loose").withStyle(ChatFormatting.AQUA)));
        }
    }

    private void openHighlightCustomization() {
        clearWorldDataConfirm = false;
        ClientUi.setScreen(Minecraft.getInstance(), new StorageHighlightCustomizationScreen(this, repository));
    }

    private void cycleStorageGuiScale() {
        repository.cycleStorageGuiScaleMode();
        clearWorldDataConfirm = false;
        // Rebuilding is required because cell sizes, margins and control heights all depend on the
        // density. The settings page is then forced open so the user stays on it.
        init();
        settingsOpen = true;
        updateButtonStates();
    }

    private void cycleStorageGuiTheme() {
        guiTheme = StorageGuiTheme.fromId(repository.cycleStorageGuiTheme());
        clearWorldDataConfirm = false;
        updateButtonStates();
    }

    /**
     * Two-step confirmation: the first click only arms clearWorldDataConfirm and relabels the
     * button. Most other actions, or any click on the settings page that no widget takes, disarm
     * it. The second click wipes the world's index and resets all search and scroll state.
     */
    private void clearCurrentWorldData() {
        refreshWorldScope();
        StorageChestScanner.WorldScope world = activeWorld;
        if (world == null) {
            return;
        }
        if (!clearWorldDataConfirm) {
            clearWorldDataConfirm = true;
            updateButtonStates();
            return;
        }
        repository.clearWorldData(world.key());
        repository.setActiveHighlightQuery("");
        selectedItem = "";
        selectedVariantSignature = "";
        selectedLocationKey = "";
        query = "";
        locations = List.of();
        itemScroll = 0;
        materialScroll = 0;
        locationScroll = 0;
        showCraftingMaterials = false;
        showInventoryMaterials = false;
        if (searchBox != null) {
            searchBox.setValue("");
        }
        clearWorldDataConfirm = false;
        refreshInventory();
        refreshLocations();
        updateButtonStates();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] Cleared indexed data for " + world.name() + ".")
                    .withStyle(ChatFormatting.YELLOW));
        }
    }

    /**
     * Applies the range filter and then sorts. Closest sorts by distance, then by position key.
     * Amount sorts by count descending, then by distance, then by position key. The position key
     * makes the order fully deterministic, so a selected row keeps its place across refreshes.
     */
    private List<StorageRepository.ItemLocationRow> sortedLocations() {
        return locations.stream()
                .filter(this::withinDistanceLimit)
                .sorted((left, right) -> {
                    if (sortMode == SortMode.AMOUNT) {
                        int byAmount = Integer.compare(right.total_count, left.total_count);
                        if (byAmount != 0) {
                            return byAmount;
                        }
                        return compareDistanceThenPosition(left, right);
                    }
                    int byDistance = compareDistance(left, right);
                    if (byDistance != 0) {
                        return byDistance;
                    }
                    return positionKey(left).compareTo(positionKey(right));
                })
                .toList();
    }

    private boolean withinDistanceLimit(StorageRepository.ItemLocationRow row) {
        if (distanceLimitBlocks <= 0) {
            return true;
        }
        // With a limit set, rows with unknown distance are excluded; without one they sort last
        // via distanceValue().
        return row.distance_blocks != null && row.distance_blocks <= distanceLimitBlocks;
    }

    private int compareDistanceThenPosition(StorageRepository.ItemLocationRow left, StorageRepository.ItemLocationRow right) {
        int byDistance = compareDistance(left, right);
        if (byDistance != 0) {
            return byDistance;
        }
        return positionKey(left).compareTo(positionKey(right));
    }

    private static int compareDistance(StorageRepository.ItemLocationRow left, StorageRepository.ItemLocationRow right) {
        return Double.compare(distanceValue(left), distanceValue(right));
    }

    private static double distanceValue(StorageRepository.ItemLocationRow row) {
        return row.distance_blocks == null ? Double.MAX_VALUE : row.distance_blocks;
    }

    /**
     * Distances under 10 keep one decimal, larger ones are rounded to whole blocks but still
     * printed as a double. For example, 3.46 gives "3.5 blocks" and 12.4 gives "12.0 blocks".
     */
    private String distanceLabel(StorageRepository.ItemLocationRow row) {
        if (row.distance_blocks == null) {
            return "Distance unknown";
        }
        double distance = row.distance_blocks;
        double rounded = distance < 10.0D
                ? Math.round(distance * 10.0D) / 10.0D
                : Math.round(distance);
        return rounded + " blocks";
    }

    private String locationDetail(StorageRepository.ItemLocationRow row) {
        String detail = distanceLabel(row) + " - " + slotSummary(row);
        return enchantmentSummary(row).isBlank() ? detail : detail + " - ench";
    }

    private static String coordinateLabel(StorageRepository.ItemLocationRow row) {
        return row.x + ", " + row.y + ", " + row.z;
    }

    private static String dimensionLabel(String dimension) {
        return switch (dimension == null ? "" : dimension) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            default -> dimension == null || dimension.isBlank() ? "Unknown dimension" : dimension;
        };
    }

    private static int dimensionSortRank(String dimension) {
        return switch (dimension == null ? "" : dimension) {
            case "minecraft:overworld" -> 0;
            case "minecraft:the_nether" -> 1;
            case "minecraft:the_end" -> 2;
            default -> 10;
        };
    }

    /**
     * Shows the first slot path, with each '>' separator turned into " -> shulker ", and counts
     * the rest. For example, paths ["3>5", "7"] give "Slot 3 -> shulker 5 +1 more".
     */
    private static String slotSummary(StorageRepository.ItemLocationRow row) {
        if (row.slot_paths.isEmpty()) {
            return "Slots unknown";
        }
        String first = row.slot_paths.getFirst().replace(">", " -> shulker ");
        int extra = row.slot_paths.size() - 1;
        return "Slot " + first + (extra > 0 ? " +" + extra + " more" : "");
    }

    /**
     * Lists up to three distinct labels across every slot of the location and counts the
     * remainder, for example "Ench: Sharpness V, Unbreaking III +2".
     */
    private static String enchantmentSummary(StorageRepository.ItemLocationRow row) {
        List<String> enchantments = row.slot_details.stream()
                .flatMap(slot -> slot.enchantments.stream())
                .map(InvSearchStorageScreen::enchantmentLabel)
                .distinct()
                .limit(3)
                .toList();
        if (enchantments.isEmpty()) {
            return "";
        }
        long extra = row.slot_details.stream()
                .flatMap(slot -> slot.enchantments.stream())
                .map(InvSearchStorageScreen::enchantmentLabel)
                .distinct()
                .skip(3)
                .count();
        return "Ench: " + String.join(", ", enchantments) + (extra > 0 ? " +" + extra : "");
    }

    private static String enchantmentLabel(StorageRepository.EnchantmentRecord enchantment) {
        String name = enchantment.name == null || enchantment.name.isBlank() ? enchantment.id : enchantment.name;
        return name + (enchantment.level > 0 ? " " + romanLevel(enchantment.level) : "");
    }

    /**
     * Levels 1 to 5 become Roman numerals; anything else, including 0 or 6, is printed as digits.
     */
    private static String romanLevel(int level) {
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> Integer.toString(level);
        };
    }

    /**
     * Identity of a location within the world, for example "minecraft:overworld:10,64,-3". Both
     * overloads must produce the same format, because a restored located chest is compared with
     * list rows by this string.
     */
    private static String positionKey(StorageRepository.ItemLocationRow row) {
        return row.dimension + ":" + row.x + "," + row.y + "," + row.z;
    }

    private static String positionKey(StorageRepository.LocatedChestTarget target) {
        return target.dimension() + ":" + target.x() + "," + target.y() + "," + target.z();
    }

    /**
     * Hit-tests a list inset by 8 pixels on both sides. For example, a click 60 pixels below listY
     * with 28-pixel rows and a scroll of 4 gives index 4 + 2 = 6, accepted only if below rowCount.
     */
    private static int rowIndex(double mouseX, double mouseY, int x, int panelWidth, int listY, int listHeight, int rowHeight, int scroll, int rowCount) {
        if (!inside(mouseX, mouseY, x + 8, listY, panelWidth - 16, listHeight)) {
            return -1;
        }
        int index = scroll + (int) ((mouseY - listY) / rowHeight);
        return index >= 0 && index < rowCount ? index : -1;
    }

    private int visibleItemRows() {
        return Math.max(1, currentItemListHeight() / itemCellHeight());
    }

    private int itemGridColumns() {
        return Math.max(1, (itemPanelWidth - 16) / itemCellWidth());
    }

    /**
     * Ceiling division: 10 items in 4 columns need 3 rows.
     */
    private int itemGridRows() {
        return (filteredInventory.size() + itemGridColumns() - 1) / itemGridColumns();
    }

    private int materialGridColumns() {
        return Math.max(1, (itemPanelWidth - 16) / materialCellWidth());
    }

    /**
     * In the crafting view, one extra row is counted for the "Missing" header whenever missing
     * rows exist; drawing and hit-testing rely on the same count.
     */
    private int materialGridRows() {
        if (showCraftingMaterials) {
            int columns = materialGridColumns();
            int rows = gridRows(craftingMaterials.size(), columns);
            if (!craftingMissingMaterials.isEmpty()) {
                rows += 1 + gridRows(craftingMissingMaterials.size(), columns);
            }
            return rows;
        }
        return gridRows(activeMaterialRows().size(), materialGridColumns());
    }

    /**
     * Guards against zero columns and negative counts; for example, 10 items in 4 columns gives
     * (10 + 3) / 4 = 3 rows.
     */
    private static int gridRows(int itemCount, int columns) {
        return (Math.max(0, itemCount) + Math.max(1, columns) - 1) / Math.max(1, columns);
    }

    private List<StrutrAapeMaterialsClient.MaterialRow> activeMaterialRows() {
        if (showCraftingMaterials) {
            return craftingMaterials;
        }
        return showInventoryMaterials ? inventoryMaterials : remainingMaterials;
    }

    private List<StrutrAapeMaterialsClient.MaterialRow> highlightMaterialRows() {
        // The crafting view highlights craftable ingredients; every other view highlights the full
        // required list, including what is already carried.
        return showCraftingMaterials ? craftingMaterials : requiredMaterials;
    }

    private void applyMaterialHighlight(List<StrutrAapeMaterialsClient.MaterialRow> rows) {
        if (showCraftingMaterials) {
            // The repository is given either item ids or full material rows depending on the view,
            // so the two highlight kinds stay distinct.
            repository.setActiveHighlightMaterialItemIds(rows);
        } else {
            repository.setActiveHighlightMaterials(rows);
        }
    }

    private List<String> highlightMaterialItemIds(List<StrutrAapeMaterialsClient.MaterialRow> rows) {
        return showCraftingMaterials
                ? repository.highlightMaterialItemIdsIgnoringInventory(rows)
                : repository.highlightMaterialItemIds(rows);
    }

    private String materialViewTitle() {
        if (showCraftingMaterials) {
            return "Crafting";
        }
        return showInventoryMaterials ? "Inventory" : "Needed materials";
    }

    private int storedCountFor(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return 0;
        }
        return allInventory.stream()
                .filter(row -> itemId.equals(row.item_id))
                .mapToInt(row -> row.total_count)
                .sum();
    }

    /**
     * Active either through the repository's materials flag, or when the active item-id set
     * contains every id the current view would highlight. An empty id list never counts as active.
     */
    private boolean materialsHighlightActive() {
        if (!strutrAapeIntegrationAvailable()) {
            return false;
        }
        if (repository.activeHighlightMaterialsEnabled()) {
            return true;
        }
        List<String> itemIds = highlightMaterialItemIds(highlightMaterialRows());
        return !itemIds.isEmpty() && repository.activeHighlightItemIds().containsAll(itemIds);
    }

    /**
     * Base lines are name, id, stored count and optional variant and enchantments. Holding Control
     * adds the per-dimension chest counts, and holding Alt adds the raw NBT text; both keys are
     * read at draw time.
     */
    private List<Component> inventoryTooltip(StorageRepository.InventoryRow row) {
        List<Component> lines = new ArrayList<>();
        ItemStack stack = itemStack(row);
        Component displayName = row.display_name != null && !row.display_name.isBlank()
                ? Component.literal(row.display_name)
                : stack.getHoverName();
        lines.add(displayName.copy().withStyle(ChatFormatting.AQUA));
        lines.add(Component.literal("Item: " + row.item_id).withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Stored: " + countWithStacks(row.total_count, stack.getMaxStackSize())).withStyle(ChatFormatting.YELLOW));
        if (row.nbt_hash != null && !row.nbt_hash.isBlank()) {
            lines.add(Component.literal("Variant: " + row.nbt_hash).withStyle(ChatFormatting.DARK_GRAY));
        }
        String enchantments = inventoryEnchantmentSummary(row);
        if (!enchantments.isBlank()) {
            lines.add(Component.literal(enchantments).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (controlDown()) {
            addChestDistributionLines(lines, row);
        }
        if (altDown()) {
            addNbtDataLines(lines, row);
        }
        return lines;
    }

    private static boolean controlDown() {
        return StorageInput.isKeyDown(StorageInput.KEY_LEFT_CONTROL)
                || StorageInput.isKeyDown(StorageInput.KEY_RIGHT_CONTROL);
    }

    private static boolean altDown() {
        return StorageInput.isKeyDown(StorageInput.KEY_LEFT_ALT)
                || StorageInput.isKeyDown(StorageInput.KEY_RIGHT_ALT);
    }

    private static void addChestDistributionLines(List<Component> lines, StorageRepository.InventoryRow row) {
        if (row == null || row.chest_count <= 0) {
            return;
        }
        lines.add(Component.literal("Chests: " + countWithUnit(row.chest_count, "chest")).withStyle(ChatFormatting.GOLD));
        if (row.dimension_chest_counts == null || row.dimension_chest_counts.isEmpty()) {
            return;
        }
        // Dimensions are listed overworld, nether, end, then the others alphabetically, with zero
        // or null counts omitted.
        row.dimension_chest_counts.entrySet().stream()
                .filter(entry -> entry.getValue() != null && entry.getValue() > 0)
                .sorted(Comparator
                        .comparingInt((Map.Entry<String, Integer> entry) -> dimensionSortRank(entry.getKey()))
                        .thenComparing(entry -> entry.getKey() == null ? "" : entry.getKey()))
                .forEach(entry -> lines.add(Component.literal(dimensionLabel(entry.getKey()) + ": "
                        + countWithUnit(entry.getValue(), "chest")).withStyle(ChatFormatting.GRAY)));
    }

    private void addNbtDataLines(List<Component> lines, StorageRepository.InventoryRow row) {
        String nbtData = inventoryNbtData(row);
        if (nbtData.isBlank()) {
            return;
        }
        lines.add(Component.literal("NBT data:").withStyle(ChatFormatting.GOLD));
        int addedLines = 0;
        boolean truncated = false;
        // The label lets the inner loop stop all wrapping once the line budget is used up; an
        // ellipsis line then marks the cut.
        sourceLines:
        for (String rawLine : nbtData.replace('\r', '\n').split("\n")) {
            String line = rawLine.trim();
            if (line.isBlank()) {
                continue;
            }
            if (line.length() > NBT_TOOLTIP_MAX_CHARS_PER_SOURCE_LINE) {
                line = line.substring(0, NBT_TOOLTIP_MAX_CHARS_PER_SOURCE_LINE);
                truncated = true;
            }
            for (String wrappedLine : wrapTooltipText(line, Math.min(NBT_TOOLTIP_MAX_WIDTH, Math.max(120, width - 40)))) {
                if (addedLines >= NBT_TOOLTIP_MAX_LINES) {
                    truncated = true;
                    break sourceLines;
                }
                lines.add(Component.literal(wrappedLine).withStyle(ChatFormatting.GRAY));
                addedLines++;
            }
        }
        if (truncated) {
            lines.add(Component.literal("...").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Breaks text at character boundaries, not words, shortening each piece until it fits. At
     * least one character is taken per piece so the loop always progresses, even when one glyph is
     * wider than the limit.
     */
    private List<String> wrapTooltipText(String text, int maxPixelWidth) {
        List<String> wrapped = new ArrayList<>();
        String remaining = text == null ? "" : text.trim();
        while (!remaining.isBlank()) {
            if (font.width(remaining) <= maxPixelWidth) {
                wrapped.add(remaining);
                return wrapped;
            }
            int split = remaining.length();
            while (split > 1 && font.width(remaining.substring(0, split)) > maxPixelWidth) {
                split--;
            }
            split = Math.max(1, split);
            wrapped.add(remaining.substring(0, split));
            remaining = remaining.substring(split).trim();
        }
        return wrapped;
    }

    private static String inventoryNbtData(StorageRepository.InventoryRow row) {
        if (row == null) {
            return "";
        }
        if (row.nbt_data != null && !row.nbt_data.isBlank()) {
            return row.nbt_data;
        }
        return row.nbt_search == null ? "" : row.nbt_search;
    }

    private List<Component> materialTooltip(StrutrAapeMaterialsClient.MaterialRow row, String itemId, int storedCount, boolean inInventorySection, boolean missingSection) {
        List<Component> lines = new ArrayList<>();
        lines.add(itemStack(itemId).getHoverName().copy().withStyle(ChatFormatting.AQUA));
        lines.add(Component.literal("Item: " + itemId).withStyle(ChatFormatting.GRAY));
        if (!row.blockId().isBlank() && !row.blockId().equals(itemId)) {
            lines.add(Component.literal("Block: " + row.blockId()).withStyle(ChatFormatting.GRAY));
        }
        // In-inventory rows are labelled as carried, missing-section rows as missing, and the rest
        // by view. Needed and missing amounts use yellow, while carried rows and craftable
        // ingredients use aqua.
        String label = inInventorySection
                ? "In inventory: "
                : missingSection ? "Missing ingredient: " : (showCraftingMaterials ? "Crafting ingredient: " : "Needed: ");
        lines.add(Component.literal(label + countWithStacks(row.count(), row.maxStackSize()))
                .withStyle(inInventorySection ? ChatFormatting.AQUA : (showCraftingMaterials && !missingSection ? ChatFormatting.AQUA : ChatFormatting.YELLOW)));
        lines.add(Component.literal("Stored: " + countWithStacks(storedCount, row.maxStackSize()))
                .withStyle(storedCount > 0 ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY));
        return lines;
    }

    private static String inventoryEnchantmentSummary(StorageRepository.InventoryRow row) {
        if (row.enchantments == null || row.enchantments.isEmpty()) {
            return "";
        }
        List<String> enchantments = row.enchantments.stream()
                .map(InvSearchStorageScreen::enchantmentLabel)
                .distinct()
                .limit(3)
                .toList();
        long extra = row.enchantments.stream()
                .map(InvSearchStorageScreen::enchantmentLabel)
                .distinct()
                .skip(3)
                .count();
        return "Enchantments: " + String.join(", ", enchantments) + (extra > 0 ? " +" + extra : "");
    }

    private int itemGridIndex(double mouseX, double mouseY) {
        if (!inside(mouseX, mouseY, itemPanelX + 8, itemListY, itemPanelWidth - 16, currentItemListHeight())) {
            return -1;
        }
        // Maps the mouse to a column and a visible row, then adds the scroll offset; cells past
        // the end of the list return -1.
        int column = (int) ((mouseX - itemPanelX - 8.0D) / itemCellWidth());
        int visibleRow = (int) ((mouseY - itemListY) / itemCellHeight());
        if (column < 0 || column >= itemGridColumns() || visibleRow < 0 || visibleRow >= visibleItemRows()) {
            return -1;
        }
        int index = (itemScroll + visibleRow) * itemGridColumns() + column;
        return index >= 0 && index < filteredInventory.size() ? index : -1;
    }

    private StrutrAapeMaterialsClient.MaterialRow materialGridEntry(double mouseX, double mouseY) {
        if (!strutrAapeIntegrationAvailable() || !remainingMaterialsAvailable) {
            return null;
        }
        if (!inside(mouseX, mouseY, itemPanelX + 8, currentMaterialListY(), itemPanelWidth - 16, currentMaterialListHeight())) {
            return null;
        }
        int column = (int) ((mouseX - itemPanelX - 8.0D) / materialCellWidth());
        int visibleRow = (int) ((mouseY - currentMaterialListY()) / materialCellHeight());
        if (column < 0 || column >= materialGridColumns() || visibleRow < 0 || visibleRow >= visibleMaterialRows()) {
            return null;
        }
        int columns = materialGridColumns();
        int index = (materialScroll + visibleRow) * columns + column;
        // Mirrors drawCraftingMaterialSections: the header row between the two sections returns
        // null, and rows after it are indexed into the missing list.
        if (showCraftingMaterials) {
            int sectionRow = materialScroll + visibleRow;
            int craftRows = gridRows(craftingMaterials.size(), columns);
            if (sectionRow < craftRows) {
                return index >= 0 && index < craftingMaterials.size() ? craftingMaterials.get(index) : null;
            }
            if (!craftingMissingMaterials.isEmpty() && sectionRow != craftRows) {
                int missingRow = sectionRow - craftRows - 1;
                int missingIndex = missingRow * columns + column;
                return missingIndex >= 0 && missingIndex < craftingMissingMaterials.size() ? craftingMissingMaterials.get(missingIndex) : null;
            }
            return null;
        }
        List<StrutrAapeMaterialsClient.MaterialRow> rows = activeMaterialRows();
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    private int visibleLocationRows() {
        return Math.max(1, Math.min(MAX_VISIBLE_LOCATIONS, currentLocationListHeight() / locationRowHeight()));
    }

    /**
     * Keeps 32 pixels at the bottom clear for the Hide and Hidden buttons, but never less than one
     * row.
     */
    private int currentLocationListHeight() {
        return Math.max(locationRowHeight(), locationPanelY + locationPanelHeight - locationListY - 32);
    }

    private int currentItemListHeight() {
        // When materials are shown, the item grid and the material grid split the panel evenly
        // after the header. For example, a full height of 258 with an 18-pixel header gives
        // (258-18-8)/2 = 116 each. Both halves are at least 54.
        int fullHeight = Math.max(96, itemPanelY + itemPanelHeight - itemListY - 8);
        if (!remainingMaterialsAvailable) {
            return fullHeight;
        }
        return Math.max(54, (fullHeight - materialHeaderHeight() - 8) / 2);
    }

    private int currentMaterialHeaderY() {
        return itemListY + currentItemListHeight() + 8;
    }

    private int currentMaterialListY() {
        return currentMaterialHeaderY() + materialHeaderHeight();
    }

    private int currentMaterialListHeight() {
        int fullHeight = Math.max(96, itemPanelY + itemPanelHeight - itemListY - 8);
        // Returns 0 while no materials are available, so materialGridEntry() and mouseScrolled()
        // find no material area to hit.
        if (!remainingMaterialsAvailable) {
            return 0;
        }
        return Math.max(54, fullHeight - currentItemListHeight() - materialHeaderHeight() - 8);
    }

    private int visibleMaterialRows() {
        return Math.max(1, currentMaterialListHeight() / materialCellHeight());
    }

    private void clampItemScroll() {
        itemScroll = clamp(itemScroll, 0, Math.max(0, itemGridRows() - visibleItemRows()));
    }

    private void clampMaterialScroll() {
        materialScroll = clamp(materialScroll, 0, Math.max(0, materialGridRows() - visibleMaterialRows()));
    }

    private void clampLocationScroll() {
        locationScroll = clamp(locationScroll, 0, Math.max(0, sortedLocations().size() - visibleLocationRows()));
    }

    /**
     * Scrolls only as far as needed: up to the row when it is above the view, or until it is the
     * last visible row when it is below.
     */
    private void scrollToSelectedLocation() {
        if (selectedLocationKey == null || selectedLocationKey.isBlank()) {
            return;
        }
        List<StorageRepository.ItemLocationRow> sorted = sortedLocations();
        int visibleRows = visibleLocationRows();
        for (int index = 0; index < sorted.size(); index++) {
            if (!positionKey(sorted.get(index)).equals(selectedLocationKey)) {
                continue;
            }
            if (index < locationScroll) {
                locationScroll = index;
            } else if (index >= locationScroll + visibleRows) {
                locationScroll = Math.max(0, index - visibleRows + 1);
            }
            clampLocationScroll();
            return;
        }
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int boxWidth, int boxHeight) {
        // Half-open on the right and bottom edges, so neighbouring cells never both claim a
        // boundary pixel.
        return mouseX >= x && mouseX < x + boxWidth && mouseY >= y && mouseY < y + boxHeight;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces only the top byte; for example, withAlpha(0x112233, 246) gives 0xF6112233.
        return (color & 0x00FFFFFF) | (clamp(alpha, 0, 255) << 24);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Drops the namespace and turns underscores into spaces, for example "minecraft:oak_planks" to
     * "oak planks"; an id ending in ':' is kept whole.
     */
    private static String shortItem(String itemId) {
        int colon = itemId.indexOf(':');
        String path = colon >= 0 && colon + 1 < itemId.length() ? itemId.substring(colon + 1) : itemId;
        return path.replace('_', ' ');
    }

    private static String shortItemForCell(String itemId, int cellWidth) {
        String value = shortItem(itemId);
        int max = Math.max(2, cellWidth / 8);
        return value.length() <= max ? value : value.substring(0, Math.max(1, max - 1)) + "...";
    }

    private static String shortItemForWidth(String itemId, int pixelWidth) {
        String value = shortItem(itemId);
        int max = Math.max(4, pixelWidth / 6);
        return value.length() <= max ? value : value.substring(0, Math.max(1, max - 1)) + "...";
    }

    /**
     * Truncates to one decimal instead of rounding: 1999 gives 19 / 10.0 = "1.9k", and 2,500,000
     * gives "2.5M".
     */
    private static String compactCount(int value) {
        if (value >= 1_000_000) {
            return value / 100_000 / 10.0D + "M";
        }
        if (value >= 1000) {
            return value / 100 / 10.0D + "k";
        }
        return Integer.toString(value);
    }

    private long uniqueItemCount() {
        return allInventory.stream()
                .map(row -> row.item_id)
                .filter(itemId -> itemId != null && !itemId.isBlank())
                .distinct()
                .count();
    }

    /**
     * Removes characters from the end until the text plus "..." fits. When nothing fits, the
     * result is just "...".
     */
    private String fitText(String value, int pixelWidth) {
        if (value == null || value.isBlank() || font.width(value) <= pixelWidth) {
            return value == null ? "" : value;
        }
        String suffix = "...";
        int suffixWidth = font.width(suffix);
        StringBuilder builder = new StringBuilder(value);
        while (!builder.isEmpty() && font.width(builder.toString()) + suffixWidth > pixelWidth) {
            builder.setLength(builder.length() - 1);
        }
        return builder + suffix;
    }

    private static String countWithStacks(int count, int maxStackSize) {
        return count + " (" + stackBreakdown(count, maxStackSize) + ")";
    }

    private static String countWithUnit(int count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s");
    }

    /**
     * A stack size of 0 or less counts as 64. For example, 130 with 64 per stack gives "2 stacks +
     * 2 (64/stack)", and 20 gives "20 items (64/stack)".
     */
    private static String stackBreakdown(int count, int maxStackSize) {
        int stackSize = maxStackSize <= 0 ? 64 : maxStackSize;
        int stacks = count / stackSize;
        int remainder = count % stackSize;
        if (stacks > 0 && remainder > 0) {
            return stacks + " stack" + (stacks == 1 ? "" : "s") + " + " + remainder + " (" + stackSize + "/stack)";
        }
        if (stacks > 0) {
            return stacks + " stack" + (stacks == 1 ? "" : "s") + " (" + stackSize + "/stack)";
        }
        return remainder + " item" + (remainder == 1 ? "" : "s") + " (" + stackSize + "/stack)";
    }

    private static ItemStack itemStack(String itemId) {
        Identifier id = Identifier.tryParse(itemId);
        if (id == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.getValue(id);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    /**
     * Prefers a stack restored from the stored component data, cached per id and components, and
     * falls back to a plain registry stack. Potion contents are set on a copy so the cached stack
     * is never modified; rows with neither a potion id nor a colour return the stack as is.
     */
    private ItemStack itemStack(StorageRepository.InventoryRow row) {
        if (row == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = ItemStack.EMPTY;
        if (row.item_components != null && !row.item_components.isBlank()) {
            ItemStack custom = customItemIcons.computeIfAbsent(
                    new ItemIconKey(row.item_id, row.item_components),
                    key -> {
                        ItemStack restored = StoredItemData.restore(key.itemId(), key.components());
                        return restored == null ? ItemStack.EMPTY : restored;
                    }
            );
            if (!custom.isEmpty()) {
                stack = custom;
            }
        }
        if (stack.isEmpty()) {
            stack = itemStack(row.item_id);
        }
        if (stack.isEmpty()) {
            return stack;
        }
        Optional<Holder<Potion>> potion = Optional.empty();
        Identifier potionId = Identifier.tryParse(row.potion_id == null ? "" : row.potion_id);
        if (potionId != null) {
            potion = BuiltInRegistries.POTION.get(potionId).map(holder -> (Holder<Potion>) holder);
        }
        if (potion.isEmpty() && row.potion_color == null) {
            return stack;
        }
        stack = stack.copy();
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(
                potion,
                Optional.ofNullable(row.potion_color),
                List.of(),
                Optional.empty()
        ));
        return stack;
    }

    private enum SortMode {
        CLOSEST,
        AMOUNT
    }

    private final class DistanceSlider extends AbstractSliderButton {
        DistanceSlider(int x, int y, int width, int height) {
            super(x, y, width, height, distanceSliderMessage(distanceLimitBlocks), distanceToSliderValue(distanceLimitBlocks));
        }

        /**
         * Updates only on a real difference, so repeated syncs from updateButtonStates() do not
         * rewrite the label every frame.
         */
        void syncFromDistance(int distance) {
            double nextValue = distanceToSliderValue(distance);
            if (Math.abs(value - nextValue) > 0.0001D) {
                value = nextValue;
                updateMessage();
            }
        }

        @Override
        protected void updateMessage() {
            setMessage(distanceSliderMessage(distanceFromSliderValue(value)));
        }

        @Override
        protected void applyValue() {
            // Changing the range clears the explicit selection and re-clamps the scroll, since the
            // selected chest may now be filtered out.
            distanceLimitBlocks = distanceFromSliderValue(value);
            repository.setActiveHighlightMaxDistanceBlocks(distanceLimitBlocks);
            selectedLocationKey = "";
            locationScroll = clamp(locationScroll, 0, Math.max(0, sortedLocations().size() - visibleLocationRows()));
            updateMessage();
            updateButtonStates();
        }
    }

    private final class StoredItemsRangeSlider extends AbstractSliderButton {
        StoredItemsRangeSlider(int x, int y, int width, int height) {
            super(x, y, width, height, storedItemsRangeSliderMessage(repository.storedItemsMaxDistanceBlocks()), distanceToSliderValue(repository.storedItemsMaxDistanceBlocks()));
        }

        void syncFromDistance(int distance) {
            double nextValue = distanceToSliderValue(distance);
            if (Math.abs(value - nextValue) > 0.0001D) {
                value = nextValue;
                updateMessage();
            }
        }

        @Override
        protected void updateMessage() {
            setMessage(storedItemsRangeSliderMessage(distanceFromSliderValue(value)));
        }

        @Override
        protected void applyValue() {
            // Only the stored-items list depends on this range, so the item scroll resets and the
            // inventory is rebuilt; the location list is untouched.
            repository.setStoredItemsMaxDistanceBlocks(distanceFromSliderValue(value));
            itemScroll = 0;
            refreshInventory();
            updateMessage();
            updateButtonStates();
        }
    }

    private final class HighlightDelaySlider extends AbstractSliderButton {
        HighlightDelaySlider(int x, int y, int width, int height) {
            super(x, y, width, height, highlightDelaySliderMessage(repository.itemHighlightDelayMillis()), highlightDelayToSliderValue(repository.itemHighlightDelayMillis()));
        }

        void syncFromDelay(int delayMillis) {
            double nextValue = highlightDelayToSliderValue(delayMillis);
            if (Math.abs(value - nextValue) > 0.0001D) {
                value = nextValue;
                updateMessage();
            }
        }

        @Override
        protected void updateMessage() {
            setMessage(highlightDelaySliderMessage(highlightDelayFromSliderValue(value)));
        }

        @Override
        protected void applyValue() {
            repository.setItemHighlightDelayMillis(highlightDelayFromSliderValue(value));
            updateMessage();
            updateButtonStates();
        }
    }

    private static Component distanceSliderMessage(int distance) {
        return Component.literal(distance <= 0 ? "Range: All" : "Range: " + distance + " blocks");
    }

    private static Component storedItemsRangeSliderMessage(int distance) {
        return Component.literal(distance <= 0 ? "Stored Items: All" : "Stored Items: " + distance + " blocks");
    }

    private static Component highlightDelaySliderMessage(int delayMillis) {
        return Component.literal(delayMillis <= 0 ? "Highlight Delay: Off" : "Highlight Delay: " + delayMillis + " ms");
    }

    private static double distanceToSliderValue(int distance) {
        if (distance <= 0) {
            return 0.0D;
        }
        return clamp(distance, 0, MAX_DISTANCE_FILTER_BLOCKS) / (double) MAX_DISTANCE_FILTER_BLOCKS;
    }

    /**
     * Slider values at or below 0.001 mean no limit. Other values snap to 16-block steps between
     * 16 and 1024. For example, 0.5 gives round(32) * 16 = 512, and 0.005 rounds to 0 before being
     * raised to 16.
     */
    private static int distanceFromSliderValue(double value) {
        if (value <= 0.001D) {
            return 0;
        }
        int distance = (int) Math.round(value * MAX_DISTANCE_FILTER_BLOCKS / 16.0D) * 16;
        return clamp(distance, 16, MAX_DISTANCE_FILTER_BLOCKS);
    }

    private static double highlightDelayToSliderValue(int delayMillis) {
        return clamp(delayMillis, 0, 2000) / 2000.0D;
    }

    /**
     * Same scheme with 50 ms steps up to 2000: 0.3 gives round(12) * 50 = 600 ms, and anything at
     * or below 0.001 turns the delay off.
     */
    private static int highlightDelayFromSliderValue(double value) {
        if (value <= 0.001D) {
            return 0;
        }
        int delayMillis = (int) Math.round(value * 2000.0D / 50.0D) * 50;
        return clamp(delayMillis, 50, 2000);
    }

    private enum GuiDensity {
        NORMAL,
        COMPACT,
        SMALL
    }

    /**
     * Cache key for customItemIcons; records give value equality, so identical id and component
     * strings share one restored stack.
     */
    private record ItemIconKey(String itemId, String components) {
    }

    /**
     * Settings panel geometry computed once per call by settingsLayout() and shared by widget
     * placement and drawing, so controls and their status lines stay aligned.
     */
    private record SettingsLayout(
            int panelX,
            int panelY,
            int panelWidth,
            int panelHeight,
            int controlX,
            int controlWidth,
            int firstRowY,
            int rowStep,
            int statusOffset,
            int doneY,
            boolean statusVisible
    ) {
    }
}
