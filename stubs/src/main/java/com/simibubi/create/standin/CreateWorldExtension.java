// Stand-in (stubs/) launcher extension for Create: places stock tickers from the world file and opens their request screen.
package com.simibubi.create.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.stockTicker.StockKeeperRequestMenu;
import com.simibubi.create.content.logistics.stockTicker.StockKeeperRequestScreen;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import standin.WorldExtension;

public final class CreateWorldExtension implements WorldExtension {
    private static final String STOCK_TICKER = "create:stock_ticker";
    /** The stock of each ticker's network, from the world file. */
    private final Map<BlockPos, List<BigItemStack>> stock = new HashMap<>();

    /** BLOCK keys: "stock": [ ITEM, … ] (count may exceed a stack; "infinite": true for an endless supply), "network": UUID. */
    @Override
    public boolean loadBlock(Level level, String id, BlockPos pos, JsonObject block) {
        if (!STOCK_TICKER.equals(id)) return false;
        BlockState state = Block.stateOf(id);
        level.setBlock(pos, state);
        UUID network = block.has("network") ? UUID.fromString(block.get("network").getAsString())
                : UUID.nameUUIDFromBytes(("network|" + pos.getX() + "|" + pos.getY() + "|" + pos.getZ()).getBytes(StandardCharsets.UTF_8));
        level.setBlockEntity(new StockTickerBlockEntity(pos, state, network));
        List<BigItemStack> entries = new ArrayList<>();
        if (block.has("stock")) {
            for (JsonElement element : block.getAsJsonArray("stock")) {
                JsonObject item = element.getAsJsonObject();
                boolean infinite = item.has("infinite") && item.get("infinite").getAsBoolean();
                int count = infinite ? BigItemStack.INF : item.has("count") ? item.get("count").getAsInt() : 1;
                entries.add(new BigItemStack(ItemStack.fromJson(item).copyWithCount(1), count));
            }
        }
        stock.put(pos, entries);
        return true;
    }

    /** Opens the ticker's menu and screen; the stock list arrives a tick later, as from a server. */
    @Override
    public boolean useBlock(String id, BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!STOCK_TICKER.equals(id) || !(minecraft.level.getBlockEntity(pos) instanceof StockTickerBlockEntity ticker)) return false;
        minecraft.player.openMenu(ticker);
        minecraft.setScreen(new StockKeeperRequestScreen((StockKeeperRequestMenu) minecraft.player.containerMenu,
                minecraft.player.getInventory(), ticker.getDisplayName()));
        List<BigItemStack> entries = stock.getOrDefault(pos, List.of());
        minecraft.execute(() -> ticker.receiveStockSnapshot(entries));
        return true;
    }
}
