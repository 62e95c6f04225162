// Stand-in (stubs/) for Create's stock ticker block entity: its position, network id and the stock last sent to the client.
package com.simibubi.create.content.logistics.stockTicker;

import java.util.List;
import java.util.UUID;

import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packager.InventorySummary;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StockTickerBlockEntity extends BlockEntity implements MenuProvider {
    /** The link to the logistics network; freqId names the network. */
    public static class Link {
        public UUID freqId;
    }

    public final Link behaviour = new Link();
    private List<BigItemStack> clientStock;
    private InventorySummary clientSummary;

    /**
     * Takes the network id; Create's block entity takes its block entity type instead.
     */
    public StockTickerBlockEntity(BlockPos pos, BlockState state, UUID network) {
        super(pos, state);
        behaviour.freqId = network;
    }

    /** The stock list received by the client, or null before the first one arrives. */
    public List<BigItemStack> getClientStockSnapshot() {
        return clientStock;
    }

    public InventorySummary getLastClientsideStockSnapshotAsSummary() {
        return clientSummary;
    }

    /** Stand-in: a stock list arrives from the network; every arrival is a new summary object. */
    public void receiveStockSnapshot(List<BigItemStack> stock) {
        // Takes the whole list at once; Create's ticker gathers it over several packets until the
        // last arrives.
        InventorySummary summary = new InventorySummary();
        for (BigItemStack entry : stock) summary.add(entry.stack, entry.count);
        clientStock = List.copyOf(summary.getStacks());
        clientSummary = summary;
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new StockKeeperRequestMenu(containerId, inventory, this);
    }

    @Override
    public Component getDisplayName() {
        return Component.literal("Stock Keeper");
    }
}
