/*
 * Draws a one-pixel rectangular outline from four fills: the top row, the bottom row, then the
 * left and right columns between them, so no pixel is filled twice. Guards skip the edges that
 * would overlap when height is 1 or 2 or width is 1.
 */
package dev.nick.invsearch.storage;

import net.minecraft.client.gui.GuiGraphicsExtractor;

final class StorageGuiOutline {
    private StorageGuiOutline() {
    }

    static void render(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color) {
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.fill(x, y, x + width, y + 1, color);
        if (height > 1) {
            graphics.fill(x, y + height - 1, x + width, y + height, color);
        }
        if (height > 2) {
            graphics.fill(x, y + 1, x + 1, y + height - 1, color);
            if (width > 1) {
                graphics.fill(x + width - 1, y + 1, x + width, y + height - 1, color);
            }
        }
    }
}
