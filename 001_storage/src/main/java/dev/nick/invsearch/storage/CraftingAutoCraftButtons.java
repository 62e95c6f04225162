/*
 * Builds an "Auto" button for container screens, but only when
 * StorageIndexerMod.strutrAapeInstalled() is true. Stonecutter screens get a button that runs the
 * stonecutter auto-crafter. Crafting menus whose grid is at least 3x3 get one that runs the
 * needed-materials craft hotkey. Any other screen yields null, so callers must check for null
 * before adding the button.
 */
package dev.nick.invsearch.storage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.StonecutterMenu;

final class CraftingAutoCraftButtons {
    private static final int BUTTON_WIDTH = 44;
    private static final int BUTTON_HEIGHT = 18;

    private CraftingAutoCraftButtons() {
    }

    static Button create(Screen screen) {
        if (!StorageIndexerMod.strutrAapeInstalled()) {
            return null;
        }
        if (screen instanceof AbstractContainerScreen<?> container) {
            if (container.getMenu() instanceof StonecutterMenu) {
                // Places the button near the top-right corner, 6 pixels from the right edge, so
                // width 300 gives x = 250. On very narrow screens the clamp pushes it to x = 4
                // instead of a negative position.
                int x = clamp(screen.width - BUTTON_WIDTH - 6, 4, screen.width - BUTTON_WIDTH - 4);
                int y = 6;
                return Button.builder(
                                Component.literal("Auto"),
                                ignored -> NeededStonecutterAutoCrafter.craftNeeded()
                        )
                        .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT)
                        .build();
            }
            if (container.getMenu() instanceof AbstractCraftingMenu crafting) {
                // Only full crafting tables get the button, not the 2x2 inventory grid.
                if (crafting.getGridWidth() < 3 || crafting.getGridHeight() < 3) {
                    return null;
                }
                int x = clamp(screen.width - BUTTON_WIDTH - 6, 4, screen.width - BUTTON_WIDTH - 4);
                int y = 6;
                return Button.builder(
                                Component.literal("Auto"),
                                ignored -> StorageNeededAutoCraftHotkey.craft(Minecraft.getInstance())
                        )
                        .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT)
                        .build();
            }
            return null;
        }
        return null;
    }

    /**
     * Bounds value to [min, max]. When max is below min, the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
