/*
 * Draws frames around slots of an open chest or shulker box whose stacks match the repository's
 * active highlight. That highlight is an item variant, a text query or a set of item ids, checked
 * in that priority. renderHighlights returns early unless a repository is loaded, the highlight
 * delay has elapsed for this screen and something is selected. It then rebuilds the container's
 * screen origin itself and classifies each container slot through stackHighlight. renderHighlight
 * maps the classification and the chosen style to a frame pattern, and enchantment levels pick
 * colours from a five-step palette.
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

public final class StorageItemSlotHighlighter {
    /**
     * Geometry of the container screen image, used to rebuild slot positions on screen rather than
     * reading them from the screen.
     */
    private static final int SLOT_SIZE = 16;
    private static final int SLOT_PADDING = 1;
    private static final int SCREEN_WIDTH = 176;
    private static final int SHULKER_SCREEN_HEIGHT = 166;

    private static final int HIGHLIGHT_COPPER = 0xFFFFA36F;
    private static final int HIGHLIGHT_ROSE = 0xFFE56D87;
    private static final int HIGHLIGHT_ICE = 0xFFC7E8FF;
    private static final int HIGHLIGHT_VIOLET = 0xFF8A64FF;
    private static final int HIGHLIGHT_GOLD = 0xFFFFC66D;

    private static final int HIGHLIGHT_EXACT_EMERALD = 0xFF43FF91;
    private static final int HIGHLIGHT_EXACT_GOLD = 0xFFFFF176;
    private static final int HIGHLIGHT_EXACT_CYAN = 0xFF55D9FF;

    private static final int LEVEL_ONE_GREEN = 0xFF20F060;
    private static final int LEVEL_TWO_BLUE = 0xFF5B9DFF;
    private static final int LEVEL_THREE_PURPLE = 0xFFB35CFF;
    private static final int LEVEL_FOUR_ORANGE = 0xFFFF9A2E;
    private static final int LEVEL_FIVE_PINK = 0xFFFF38D4;
    private static final int LEVEL_ACCENT = 0xFFFFFFFF;

    private StorageItemSlotHighlighter() {
    }

    public static void renderHighlights(AbstractContainerScreen<?> containerScreen, GuiGraphicsExtractor graphics) {
        StorageRepository repository = StorageIndexerMod.repository();
        if (repository == null) {
            return;
        }

        // Returns early until the configured delay has passed for this screen.
        if (!StorageHighlightDelay.elapsed(containerScreen, repository.itemHighlightDelayMillis())) {
            return;
        }

        String query = repository.activeHighlightQuery();
        Set<String> itemIds = repository.activeHighlightItemIds();
        StorageRepository.HighlightVariant variant = repository.activeHighlightVariant();
        boolean looseVariantHighlights = repository.looseVariantHighlightsEnabled();
        // Only possible with no active variant and a non-blank query; it lets enchanted-book
        // matches carry their level.
        boolean enchantedBookSearchHighlights =
                variant == null
                        && query != null
                        && !query.isBlank()
                        && activeQueryMatchesOnlyEnchantedBooks(repository);
        if ((query == null || query.isBlank()) && itemIds.isEmpty() && variant == null) {
            return;
        }
        query = StorageSearchText.normalize(query);

        AbstractContainerMenu menu = containerScreen.getMenu();
        if (!isHighlightableStorageMenu(menu)) {
            return;
        }
        // Only the container's own slots are scanned, not the player inventory; the second loop
        // bound guards against a count larger than the menu's slot list.
        int containerSlots = StorageChestScanner.containerSlotCount(menu);
        if (containerSlots <= 0) {
            return;
        }

        // Centres the fixed-width image; a 427-wide screen gives (427 - 176) / 2 = 125 with
        // integer division.
        int left = (containerScreen.width - SCREEN_WIDTH) / 2;
        int top = topPosition(containerScreen.height, menu);
        StorageHighlightStyle highlightStyle = repository.highlightStyle();
        for (int slotIndex = 0; slotIndex < containerSlots && slotIndex < menu.slots.size(); slotIndex++) {
            Slot slot = menu.slots.get(slotIndex);
            ItemStack stack = slot.getItem();
            HighlightResult highlight = stackHighlight(stack, query, itemIds, variant, looseVariantHighlights, enchantedBookSearchHighlights);
            if (highlight.type() == HighlightType.NONE) {
                continue;
            }

            // Widens the 16-pixel slot by one pixel on each side, giving an 18-pixel frame that
            // starts one pixel up and left of the item.
            int x = left + slot.x - SLOT_PADDING;
            int y = top + slot.y - SLOT_PADDING;
            int size = SLOT_SIZE + SLOT_PADDING * 2;
            renderHighlight(graphics, x, y, size, highlight, highlightStyle, repository);
        }
    }

    /**
     * The CUSTOM style ignores the match type and draws a one-pixel frame in a user colour, picked
     * by book level or by the item role when customLevel is 0. In the other styles, related
     * variants get a thick frame that is level-coloured when a level is known. Exact variants with
     * a level get a thin level-coloured frame. Everything else, including exact variants without a
     * level, gets the multicolour broad frame.
     */
    private static void renderHighlight(GuiGraphicsExtractor graphics, int x, int y, int size,
                                        HighlightResult highlight, StorageHighlightStyle highlightStyle,
                                        StorageRepository repository) {
        if (highlightStyle == StorageHighlightStyle.CUSTOM) {
            StorageHighlightColor colorRole = highlight.customLevel() > 0
                    ? StorageHighlightColor.forBookLevel(highlight.customLevel())
                    : StorageHighlightColor.ITEM;
            renderCustomHighlight(graphics, x, y, size, repository.customHighlightColor(colorRole));
            return;
        }
        if (highlight.type() == HighlightType.RELATED_VARIANT) {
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

    private static void renderCustomHighlight(GuiGraphicsExtractor graphics, int x, int y, int size, int color) {
        graphics.fill(x, y, x + size, y + 1, color);
        graphics.fill(x, y + size - 1, x + size, y + size, color);
        graphics.fill(x, y, x + 1, y + size, color);
        graphics.fill(x + size - 1, y, x + size, y + size, color);
    }

    /**
     * Thin frame whose edges are split into differently coloured halves, with a 2x2 gold dot in
     * the centre; for size 18 the dot covers offsets 8 and 9 on both axes.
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
     * Two-pixel frame with a 3x3 square set in near the top-left and bottom-right corners.
     */
    private static void renderExactHighlight(GuiGraphicsExtractor graphics, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + 2, HIGHLIGHT_EXACT_EMERALD);
        graphics.fill(x, y + size - 2, x + size, y + size, HIGHLIGHT_EXACT_GOLD);
        graphics.fill(x, y, x + 2, y + size, HIGHLIGHT_EXACT_EMERALD);
        graphics.fill(x + size - 2, y, x + size, y + size, HIGHLIGHT_EXACT_CYAN);
        graphics.fill(x + 3, y + 3, x + 6, y + 6, HIGHLIGHT_EXACT_GOLD);
        graphics.fill(x + size - 6, y + size - 6, x + size - 3, y + size - 3, HIGHLIGHT_EXACT_EMERALD);
    }

    private static void renderSoftLevelHighlight(GuiGraphicsExtractor graphics, int x, int y, int size, int level) {
        int color = enchantmentLevelColor(level);
        graphics.fill(x, y, x + size, y + 1, color);
        graphics.fill(x, y + size - 1, x + size, y + size, color);
        graphics.fill(x, y, x + 1, y + size, color);
        graphics.fill(x + size - 1, y, x + size, y + size, color);
        graphics.fill(x + size / 2 - 1, y + size / 2 - 1, x + size / 2 + 1, y + size / 2 + 1, color);
    }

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
        // Clamps to 1..5, so a level of 0 or less gets green and anything above 5 gets pink.
        return switch (Math.max(1, Math.min(level, 5))) {
            case 1 -> LEVEL_ONE_GREEN;
            case 2 -> LEVEL_TWO_BLUE;
            case 3 -> LEVEL_THREE_PURPLE;
            case 4 -> LEVEL_FOUR_ORANGE;
            default -> LEVEL_FIVE_PINK;
        };
    }

    private static boolean isHighlightableStorageMenu(AbstractContainerMenu menu) {
        return menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu;
    }

    private static int topPosition(int screenHeight, AbstractContainerMenu menu) {
        // Chest height grows 18 pixels per row from a 114-pixel base, so a 3-row chest is 168 high
        // and a 6-row chest is 222.
        int imageHeight = SHULKER_SCREEN_HEIGHT;
        if (menu instanceof ChestMenu chestMenu) {
            imageHeight = 114 + chestMenu.getRowCount() * 18;
        } else if (menu instanceof ShulkerBoxMenu) {
            imageHeight = SHULKER_SCREEN_HEIGHT;
        }
        return (screenHeight - imageHeight) / 2;
    }

    private static boolean stackMatchesQuery(ItemStack stack, String query) {
        return StorageSearchText.stackMatches(stack, query);
    }

    private static boolean activeQueryMatchesOnlyEnchantedBooks(StorageRepository repository) {
        StorageRepository.WorldRecord world = repository.currentWorld();
        return repository.activeHighlightQueryMatchesOnlyEnchantedBooks(world == null ? null : world.key);
    }

    /**
     * An active variant decides on its own: exact match first, then its family when loose
     * highlights are on, otherwise no match, so the query and item ids are ignored while a variant
     * is set. Exact matches carry their level only with loose highlights on, so otherwise they
     * fall to the broad frame in non-custom styles, while customLevel always keeps the level.
     * Query matches become level-coloured related matches only in enchanted-book searches with a
     * positive level. Item ids are checked only when the query did not match.
     */
    private static HighlightResult stackHighlight(ItemStack stack, String query, Set<String> itemIds,
                                                  StorageRepository.HighlightVariant variant,
                                                  boolean looseVariantHighlights,
                                                  boolean enchantedBookSearchHighlights) {
        if (stack == null || stack.isEmpty()) {
            return HighlightResult.NONE;
        }
        if (variant != null
                && StorageSearchText.stackOrNestedMatchesItemVariant(stack, variant.item_id(), variant.variant_signature())) {
            int level = StorageSearchText.stackOrNestedItemVariantLevel(stack, variant.item_id(), variant.variant_signature(), false);
            return new HighlightResult(HighlightType.EXACT_VARIANT, looseVariantHighlights ? level : 0, level);
        }
        if (variant != null
                && looseVariantHighlights
                && StorageSearchText.stackOrNestedMatchesItemVariantFamily(stack, variant.item_id(), variant.variant_signature())) {
            int level = StorageSearchText.stackOrNestedItemVariantLevel(stack, variant.item_id(), variant.variant_signature(), false);
            return new HighlightResult(HighlightType.RELATED_VARIANT, level, level);
        }
        if (variant != null) {
            return HighlightResult.NONE;
        }
        if (query != null && !query.isBlank() && stackMatchesQuery(stack, query)) {
            if (enchantedBookSearchHighlights) {
                int level = StorageSearchText.stackOrNestedEnchantedBookQueryLevel(stack, query);
                if (level > 0) {
                    return new HighlightResult(HighlightType.RELATED_VARIANT, level, level);
                }
            }
            return HighlightResult.BROAD;
        }
        if (itemIds != null && !itemIds.isEmpty()) {
            return StorageSearchText.stackOrNestedMatchesItemIds(stack, itemIds)
                    ? HighlightResult.BROAD
                    : HighlightResult.NONE;
        }
        return HighlightResult.NONE;
    }

    /**
     * level drives the built-in styles and customLevel the CUSTOM colour role; the two differ only
     * for exact variants with loose highlights off.
     */
    private record HighlightResult(HighlightType type, int level, int customLevel) {
        private static final HighlightResult NONE = new HighlightResult(HighlightType.NONE, 0, 0);
        private static final HighlightResult BROAD = new HighlightResult(HighlightType.BROAD, 0, 0);
    }

    private enum HighlightType {
        NONE,
        BROAD,
        EXACT_VARIANT,
        RELATED_VARIANT
    }
}
