/*
 * Draws outlines around chest and shulker box slots whose stacks match the storage search
 * currently held by the repository. register hooks renderHighlights onto the NeoForge event bus,
 * and nothing is drawn until it is called. On each foreground render the handler reads the query,
 * item id set and variant from the repository and waits out the configured open delay. It then
 * classifies each container slot with stackHighlight and hands the result to renderHighlight,
 * which picks a frame pattern from the result and the repository's highlight style.
 */
package dev.nick.invsearch.storage;

import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

final class StorageItemSlotHighlighter {
    /**
     * With one pixel of padding on each side, every frame is an 18-pixel square that starts one
     * pixel above and left of the slot origin.
     */
    private static final int SLOT_SIZE = 16;
    private static final int SLOT_PADDING = 1;
    private static final int HIGHLIGHT_COPPER = 0xFFFFA36F;
    private static final int HIGHLIGHT_ROSE = 0xFFE56D87;
    private static final int HIGHLIGHT_ICE = 0xFFC7E8FF;
    private static final int HIGHLIGHT_VIOLET = 0xFF8A64FF;
    private static final int HIGHLIGHT_GOLD = 0xFFFFC66D;
    private static final int HIGHLIGHT_EXACT_EMERALD = 0xFF43FF91;
    private static final int HIGHLIGHT_EXACT_GOLD = 0xFFFFF176;
    private static final int HIGHLIGHT_EXACT_CYAN = 0xFF55D9FF;
    /**
     * Colors for enchantment levels one to five, chosen through enchantmentLevelColor.
     */
    private static final int LEVEL_ONE_GREEN = 0xFF20F060;
    private static final int LEVEL_TWO_BLUE = 0xFF5B9DFF;
    private static final int LEVEL_THREE_PURPLE = 0xFFB35CFF;
    private static final int LEVEL_FOUR_ORANGE = 0xFFFF9A2E;
    private static final int LEVEL_FIVE_PINK = 0xFFFF38D4;
    private static final int LEVEL_ACCENT = 0xFFFFFFFF;

    private StorageItemSlotHighlighter() {
    }

    static void register() {
        // Fires for every screen; the handler itself filters down to container screens.
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Render.Foreground.class, StorageItemSlotHighlighter::renderHighlights);
    }

    private static void renderHighlights(ScreenEvent.Render.Foreground event) {
        StorageRepository repository = StorageIndexerMod.repository();
        if (repository == null) {
            return;
        }

        if (!(event.getScreen() instanceof AbstractContainerScreen<?> containerScreen)) {
            return;
        }
        // Returns until the repository's delay has passed for this screen, so frames only appear
        // after that wait.
        if (!StorageHighlightDelay.elapsed(containerScreen, repository.itemHighlightDelayMillis())) {
            return;
        }

        String query = repository.activeHighlightQuery();
        Set<String> itemIds = repository.activeHighlightItemIds();
        StorageRepository.HighlightVariant variant = repository.activeHighlightVariant();
        boolean looseVariantHighlights = repository.looseVariantHighlightsEnabled();
        // Text searches that only match enchanted books color matching slots by enchantment level.
        boolean enchantedBookSearchHighlights = variant == null
                && query != null
                && !query.isBlank()
                && activeQueryMatchesOnlyEnchantedBooks(repository);
        // The blank check runs on the raw query, before normalization; stackHighlight checks
        // blankness again on the normalized text.
        if ((query == null || query.isBlank()) && itemIds.isEmpty() && variant == null) {
            return;
        }
        query = StorageSearchText.normalize(query);

        AbstractContainerMenu menu = containerScreen.getMenu();
        if (!isHighlightableStorageMenu(menu)) {
            return;
        }
        // Only the first containerSlots slots are visited, and the loop is also capped by
        // menu.slots.size() so it cannot index past the list.
        int containerSlots = StorageChestScanner.containerSlotCount(menu);
        if (containerSlots <= 0) {
            return;
        }

        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        StorageHighlightStyle highlightStyle = repository.highlightStyle();
        for (int slotIndex = 0; slotIndex < containerSlots && slotIndex < menu.slots.size(); slotIndex++) {
            Slot slot = menu.slots.get(slotIndex);
            ItemStack stack = slot.getItem();
            HighlightResult highlight = stackHighlight(stack, query, itemIds, variant, looseVariantHighlights, enchantedBookSearchHighlights);
            if (highlight.type() == HighlightType.NONE) {
                continue;
            }

            // Example: a slot at (8, 18) gets a frame at (7, 17) with size 18, covering pixels 7
            // through 24 on x.
            int x = slot.x - SLOT_PADDING;
            int y = slot.y - SLOT_PADDING;
            int size = SLOT_SIZE + SLOT_PADDING * 2;
            renderHighlight(graphics, x, y, size, highlight, highlightStyle, repository);
        }
    }

    /**
     * The custom style ignores the highlight type and picks a color role from customLevel alone.
     * For example, an exact-variant match with loose mode off has level 0 and customLevel 3. The
     * custom style colors it with the level-3 book role, while the default style falls through to
     * the broad frame.
     */
    private static void renderHighlight(GuiGraphicsExtractor graphics, int x, int y, int size, HighlightResult highlight, StorageHighlightStyle highlightStyle, StorageRepository repository) {
        if (highlightStyle == StorageHighlightStyle.CUSTOM) {
            StorageHighlightColor colorRole = highlight.customLevel() > 0 ? StorageHighlightColor.forBookLevel(highlight.customLevel()) : StorageHighlightColor.ITEM;
            renderCustomHighlight(graphics, x, y, size, repository.customHighlightColor(colorRole));
        } else if (highlight.type() == HighlightType.RELATED_VARIANT) {
            if (highlight.level() > 0) {
                renderStrongLevelHighlight(graphics, x, y, size, highlight.level());
            } else {
                renderExactHighlight(graphics, x, y, size);
            }
        } else if (highlight.type() == HighlightType.EXACT_VARIANT && highlight.level() > 0) {
            renderSoftLevelHighlight(graphics, x, y, size, highlight.level());
        } else {
            renderBroadHighlight(graphics, x, y, size);
        }
    }

    /**
     * Draws a one-pixel outline in four strips: top, bottom, left and right edges.
     */
    private static void renderCustomHighlight(GuiGraphicsExtractor graphics, int x, int y, int size, int color) {
        graphics.fill(x, y, x + size, y + 1, color);
        graphics.fill(x, y + size - 1, x + size, y + size, color);
        graphics.fill(x, y, x + 1, y + size, color);
        graphics.fill(x + size - 1, y, x + size, y + size, color);
    }

    /**
     * Splits the top and bottom edges at size / 2 into two colors each and paints the side edges
     * in full height. It adds a 2x2 gold dot at the center, which spans 8 to 10 for size 18.
     */
    private static void renderBroadHighlight(GuiGraphicsExtractor graphics, int x, int y, int size) {
        graphics.fill(x, y, x + size / 2, y + 1, HIGHLIGHT_COPPER);
        graphics.fill(x + size / 2, y, x + size, y + 1, HIGHLIGHT_ICE);
        graphics.fill(x, y + size - 1, x + size / 2, y + size, HIGHLIGHT_ROSE);
        graphics.fill(x + size / 2, y + size - 1, x + size, y + size, HIGHLIGHT_VIOLET);
        graphics.fill(x, y, x + 1, y + size, HIGHLIGHT_COPPER);
        graphics.fill(x + size - 1, y, x + size, y + size, HIGHLIGHT_ICE);
        graphics.fill(x + size / 2 - 1, y + size / 2 - 1, x + size / 2 + 1, y + size / 2 + 1, HIGHLIGHT_GOLD);
    }

    /**
     * Draws a two-pixel border plus two 3x3 squares inset three pixels from the top-left and
     * bottom-right corners.
     */
    private static void renderExactHighlight(GuiGraphicsExtractor graphics, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + 2, HIGHLIGHT_EXACT_EMERALD);
        graphics.fill(x, y + size - 2, x + size, y + size, HIGHLIGHT_EXACT_GOLD);
        graphics.fill(x, y, x + 2, y + size, HIGHLIGHT_EXACT_EMERALD);
        graphics.fill(x + size - 2, y, x + size, y + size, HIGHLIGHT_EXACT_CYAN);
        graphics.fill(x + 3, y + 3, x + 6, y + 6, HIGHLIGHT_EXACT_GOLD);
        graphics.fill(x + size - 6, y + size - 6, x + size - 3, y + size - 3, HIGHLIGHT_EXACT_EMERALD);
    }

    /**
     * Draws a one-pixel outline and a 2x2 center dot, all in the level color.
     */
    private static void renderSoftLevelHighlight(GuiGraphicsExtractor graphics, int x, int y, int size, int level) {
        int color = enchantmentLevelColor(level);
        graphics.fill(x, y, x + size, y + 1, color);
        graphics.fill(x, y + size - 1, x + size, y + size, color);
        graphics.fill(x, y, x + 1, y + size, color);
        graphics.fill(x + size - 1, y, x + size, y + size, color);
        graphics.fill(x + size / 2 - 1, y + size / 2 - 1, x + size / 2 + 1, y + size / 2 + 1, color);
    }

    /**
     * Uses the same shape as the exact frame, but colors the border by level and makes the
     * top-left square white.
     */
    private static void renderStrongLevelHighlight(GuiGraphicsExtractor graphics, int x, int y, int size, int level) {
        int color = enchantmentLevelColor(level);
        graphics.fill(x, y, x + size, y + 2, color);
        graphics.fill(x, y + size - 2, x + size, y + size, color);
        graphics.fill(x, y, x + 2, y + size, color);
        graphics.fill(x + size - 2, y, x + size, y + size, color);
        graphics.fill(x + 3, y + 3, x + 6, y + 6, LEVEL_ACCENT);
        graphics.fill(x + size - 6, y + size - 6, x + size - 3, y + size - 3, color);
    }

    private static int enchantmentLevelColor(int level) {
        // Levels are clamped to 1..5, so 0 or a negative level shows green and level 7 shows pink.
        return switch (Math.max(1, Math.min(level, 5))) {
            case 1 -> LEVEL_ONE_GREEN;
            case 2 -> LEVEL_TWO_BLUE;
            case 3 -> LEVEL_THREE_PURPLE;
            case 4 -> LEVEL_FOUR_ORANGE;
            default -> LEVEL_FIVE_PINK;
        };
    }

    private static boolean isHighlightableStorageMenu(AbstractContainerMenu menu) {
        // Other container menus, such as furnaces, never get highlights even when a search is
        // active.
        return menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu;
    }

    private static boolean stackMatchesQuery(ItemStack stack, String query) {
        return StorageSearchText.stackMatches(stack, query);
    }

    private static boolean activeQueryMatchesOnlyEnchantedBooks(StorageRepository repository) {
        StorageRepository.WorldRecord world = repository.currentWorld();
        // Passes null as the world key when no world record is current.
        return repository.activeHighlightQueryMatchesOnlyEnchantedBooks(world == null ? null : world.key);
    }

    /**
     * Checks run in a fixed order: an empty stack gives none, then an exact variant match, then a
     * variant family match in loose mode. While a variant is active, a stack that fails both gives
     * none, and the query and item ids are never consulted. After that the text query is tried,
     * then the item id set. The nested checks let a container item, such as a shulker box holding
     * the target, match as well.
     */
    private static HighlightResult stackHighlight(ItemStack stack, String query, Set<String> itemIds, StorageRepository.HighlightVariant variant, boolean looseVariantHighlights, boolean enchantedBookSearchHighlights) {
        if (stack == null || stack.isEmpty()) {
            return HighlightResult.NONE;
        }
        if (variant != null && StorageSearchText.stackOrNestedMatchesItemVariant(stack, variant.item_id(), variant.variant_signature())) {
            int level = StorageSearchText.stackOrNestedItemVariantLevel(stack, variant.item_id(), variant.variant_signature(), false);
            // Level only drives the frame in loose mode, so with loose mode off, exact matches get
            // the broad frame in the default style. The level is still kept as customLevel for the
            // custom style.
            return new HighlightResult(HighlightType.EXACT_VARIANT, looseVariantHighlights ? level : 0, level);
        }
        // Family matches reach this check only when loose mode is on, and they always draw the
        // strong frame.
        if (variant != null && looseVariantHighlights && StorageSearchText.stackOrNestedMatchesItemVariantFamily(stack, variant.item_id(), variant.variant_signature())) {
            int level = StorageSearchText.stackOrNestedItemVariantLevel(stack, variant.item_id(), variant.variant_signature(), false);
            return new HighlightResult(HighlightType.RELATED_VARIANT, level, level);
        }
        if (variant != null) {
            return HighlightResult.NONE;
        }
        if (query != null && !query.isBlank() && stackMatchesQuery(stack, query)) {
            if (enchantedBookSearchHighlights) {
                // A matching stack with no book level above zero falls back to the broad frame.
                int level = StorageSearchText.stackOrNestedEnchantedBookQueryLevel(stack, query);
                if (level > 0) {
                    return new HighlightResult(HighlightType.RELATED_VARIANT, level, level);
                }
            }
            return HighlightResult.BROAD;
        }
        if (itemIds == null || itemIds.isEmpty()) {
            return HighlightResult.NONE;
        }
        return StorageSearchText.stackOrNestedMatchesItemIds(stack, itemIds) ? HighlightResult.BROAD : HighlightResult.NONE;
    }

    /**
     * NONE results are skipped by the render loop; the other three types select frame patterns in
     * renderHighlight.
     */
    private enum HighlightType {
        NONE,
        BROAD,
        EXACT_VARIANT,
        RELATED_VARIANT
    }

    /**
     * level drives the default-style frames, and customLevel drives the color role in the custom
     * style. The two differ only for exact-variant matches with loose mode off.
     */
    private record HighlightResult(HighlightType type, int level, int customLevel) {
        private static final HighlightResult NONE = new HighlightResult(HighlightType.NONE, 0, 0);
        private static final HighlightResult BROAD = new HighlightResult(HighlightType.BROAD, 0, 0);
    }
}
