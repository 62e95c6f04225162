// Stand-in (stubs/) for Create's stock keeper request menu: the menu of a stock ticker (no item slots).
package com.simibubi.create.content.logistics.stockTicker;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class StockKeeperRequestMenu extends AbstractContainerMenu {
    public final StockTickerBlockEntity contentHolder;

    public StockKeeperRequestMenu(int containerId, Inventory inventory, StockTickerBlockEntity contentHolder) {
        super(containerId);
        this.contentHolder = contentHolder;
    }
}
