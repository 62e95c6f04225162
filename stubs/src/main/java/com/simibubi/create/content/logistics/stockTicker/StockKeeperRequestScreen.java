// Stand-in (stubs/) for Create's stock keeper request screen: lists the network's stock and the order being put together.
package com.simibubi.create.content.logistics.stockTicker;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packager.InventorySummary;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class StockKeeperRequestScreen extends AbstractContainerScreen<StockKeeperRequestMenu> {
    /** The stock shown, null until the ticker has received a stock list. */
    public InventorySummary currentItemSource;
    /** The order: what the player asks the network to send. */
    public List<BigItemStack> itemsToOrder = new ArrayList<>();
    /** Set when the order changed; the list is rebuilt on the next tick. */
    public boolean refreshSearchNextTick;
    private final boolean schematicListMode = false;

    public StockKeeperRequestScreen(StockKeeperRequestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    public boolean isSchematicListMode() {
        return schematicListMode;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    /** Picks up the ticker's latest stock list (the order list is drawn fresh each frame, so a refresh is just a reset). */
    @Override
    public void tick() {
        // Only clears the flag; Create's screen rebuilds its search results when it is set.
        currentItemSource = menu.contentHolder.getLastClientsideStockSnapshotAsSummary();
        refreshSearchNextTick = false;
    }

    /** The panel, then one line per stock entry and per order line. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Text lines stand in for Create's scrollable item grid.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int y = topPos + 18;
        if (currentItemSource == null) {
            graphics.text(font, "Loading stock...", leftPos + 8, y, 0xFF404040);
        } else {
            for (BigItemStack entry : currentItemSource.getStacks()) {
                y = line(graphics, "Stock", entry, y);
            }
        }
        for (BigItemStack entry : itemsToOrder) {
            y = line(graphics, "Order", entry, y);
        }
    }

    private int line(GuiGraphicsExtractor graphics, String label, BigItemStack entry, int y) {
        String count = entry.isInfinite() ? "infinite" : String.valueOf(entry.count);
        graphics.fakeItem(entry.stack, leftPos + 8, y);
        graphics.text(font, label + ": " + entry.stack.getHoverName().getString() + " x" + count, leftPos + 26, y + 4, 0xFF404040);
        return y + 18;
    }
}
