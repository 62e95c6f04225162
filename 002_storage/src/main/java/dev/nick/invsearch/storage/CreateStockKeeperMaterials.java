/*
 * Adds a button to Create stock keeper request screens outside schematic list mode that fills the
 * pending order with the materials the player still lacks. A click fetches a remaining-materials
 * snapshot on a background thread and hands it back to the client thread. A MaterialImport, driven
 * by client ticks, checks that player, level, screen and menu are unchanged, reads the player's
 * inventory and calls applyMaterials. finish restores the button whether the import succeeds or
 * fails. Only one import is pending at a time, and a new click cancels the previous one.
 */
package dev.nick.invsearch.storage;

import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.stockTicker.StockKeeperRequestScreen;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

final class CreateStockKeeperMaterials {
    /**
     * The single import in progress, or null. Read and written on the client thread.
     */
    private static PendingImport pending;

    private CreateStockKeeperMaterials() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Init.Post.class, CreateStockKeeperMaterials::addButton);
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> tickPendingImport(Minecraft.getInstance()));
    }

    private static void addButton(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof StockKeeperRequestScreen screen) || screen.isSchematicListMode()) {
            return;
        }
        event.addListener(new MaterialsButton(screen));
    }

    private static void loadMaterials(StockKeeperRequestScreen screen, MaterialsButton button) {
        var minecraft = Minecraft.getInstance();
        // The loading flag ignores repeated clicks while an import is running.
        if (button.loading || minecraft.player == null || minecraft.level == null || minecraft.screen != screen) {
            return;
        }
        // Without an item source the screen has not received stock yet, so no import starts.
        if (screen.currentItemSource == null) {
            message(minecraft, "stock_loading", ChatFormatting.YELLOW);
            return;
        }
        if (pending != null) {
            pending.operation.cancel();
        }
        var request = new PendingImport(minecraft, screen, button);
        pending = request;
        button.loading = true;
        button.active = false;
        button.setTooltip(Tooltip.create(Component.translatable("invsearch.create.loading")));
        // The fetch runs on the common pool. whenComplete passes the result back through
        // minecraft.execute, so the import and the screen are touched only on the client thread.
        // The availability flag is false when the snapshot is null.
        CompletableFuture.supplyAsync(StrutrAapeMaterialsClient::remainingMaterialsSnapshot)
                .whenComplete((snapshot, error) -> minecraft.execute(() ->
                        request.operation.materials(snapshot, snapshot != null && snapshot.available(), error, System.nanoTime())));
        // Ticks once right away instead of waiting for the next client tick.
        tickPendingImport(minecraft);
    }

    private static void tickPendingImport(Minecraft minecraft) {
        var request = pending;
        if (request != null) {
            request.operation.tick(System.nanoTime());
        }
    }

    private static void finish(PendingImport request) {
        // Clears pending only when it still holds this request, so a cancelled earlier request
        // cannot drop a newer one.
        if (pending == request) {
            pending = null;
        }
        request.button.loading = false;
        request.button.active = true;
        request.button.setTooltip(Tooltip.create(Component.translatable("invsearch.create.load_materials")));
    }

    private static void applyMaterials(
            Minecraft minecraft,
            StockKeeperRequestScreen screen,
            StrutrAapeMaterialsClient.MaterialSnapshot snapshot,
            Map<String, Integer> inventory) {
        if (screen.currentItemSource == null || screen.isSchematicListMode()) {
            message(minecraft, "stock_loading", ChatFormatting.YELLOW);
            return;
        }
        var required = MaterialRequirements.counts(snapshot.rows());
        var summary = screen.getMenu().contentHolder
                .getLastClientsideStockSnapshotAsSummary();
        if (summary == null) {
            message(minecraft, "stock_loading", ChatFormatting.YELLOW);
            return;
        }

        var stacks = new LinkedHashMap<String, ItemStack>();
        var stock = new LinkedHashMap<String, Integer>();
        var ordered = new LinkedHashMap<String, Integer>();
        // Ids that do not resolve to a registered item get no stock or ordered entry. The plan
        // treats their stock as 0, so they are reported as missing under their raw id.
        for (var id : required.keySet()) {
            var key = Identifier.tryParse(id);
            if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) {
                continue;
            }
            var stack = new ItemStack(BuiltInRegistries.ITEM.getValue(key));
            if (stack.isEmpty()) {
                continue;
            }
            stacks.put(id, stack);
            stock.put(id, summary.getCountOf(stack));
            int count = 0;
            // Adds up every order line with the same item and components, because an order may
            // hold several such lines.
            for (var entry : screen.itemsToOrder) {
                if (ItemStack.isSameItemSameComponents(entry.stack, stack)) {
                    count = MaterialRequirements.addCounts(count, entry.count);
                }
            }
            ordered.put(id, count);
        }

        var plan = CreateMaterialRequest.plan(required, inventory, stock, ordered);
        // Edits the screen's order list in place, then asks the screen to refresh its search on
        // the next tick.
        applyQuantities(screen.itemsToOrder, stacks, plan);
        screen.refreshSearchNextTick = true;
        // needed 0 means covered. A changed order reports the total requested and the number of
        // ids with a positive quantity. An unchanged order with no shortfall means already
        // ordered. An unchanged order with a shortfall gets only the shortfall lines.
        if (plan.needed() == 0) {
            message(minecraft, "covered", ChatFormatting.AQUA);
        } else if (plan.changed()) {
            message(minecraft, "updated", ChatFormatting.GREEN, plan.requestedCount(), plan.quantities().values().stream().filter(count -> count > 0).count());
        } else if (plan.unavailable().isEmpty()) {
            message(minecraft, "already_ordered", ChatFormatting.AQUA);
        }
        if (plan.unavailable().isEmpty()) {
            return;
        }

        message(minecraft, "shortfall", ChatFormatting.YELLOW, plan.unavailable().size());
        int shown = 0;
        for (var entry : plan.unavailable().entrySet()) {
            // Lists at most 8 missing items. With 11 unavailable, 8 lines are shown, then
            // "more_missing" with 3.
            if (shown++ == 8) {
                message(minecraft, "more_missing", ChatFormatting.GRAY, plan.unavailable().size() - 8);
                break;
            }
            var stack = stacks.get(entry.getKey());
            var name = stack == null ? Component.literal(entry.getKey()) : stack.getHoverName();
            message(minecraft, "missing_item", ChatFormatting.GRAY, name, entry.getValue());
        }
    }

    /**
     * For each planned id with a known stack, keeps the first matching order line and sets its
     * count to the planned quantity, then removes every other matching line. A quantity of 0
     * removes all matching lines, and a positive quantity with no match appends a new line.
     * Example: lines of 2 and 3 for one item with 4 planned leave a single line of 4.
     */
    static void applyQuantities(
            List<BigItemStack> order,
            Map<String, ItemStack> itemTypes,
            CreateMaterialRequest.Plan plan) {
        for (var requested : plan.quantities().entrySet()) {
            var stack = itemTypes.get(requested.getKey());
            if (stack == null) {
                continue;
            }
            BigItemStack retained = null;
            for (var iterator = order.iterator(); iterator.hasNext();) {
                var entry = iterator.next();
                if (!ItemStack.isSameItemSameComponents(entry.stack, stack)) {
                    continue;
                }
                if (requested.getValue() > 0 && retained == null) {
                    retained = entry;
                    retained.count = requested.getValue();
                } else {
                    iterator.remove();
                }
            }
            if (retained == null && requested.getValue() > 0) {
                order.add(new BigItemStack(stack, requested.getValue()));
            }
        }
    }

    /**
     * Captures player, level, screen and menu at click time, so valid can tell when any of them
     * has changed.
     */
    private static final class PendingImport {
        final StockKeeperRequestScreen screen;
        final MaterialsButton button;
        final LocalPlayer player;
        final ClientLevel level;
        final AbstractContainerMenu menu;
        final MaterialImport<StrutrAapeMaterialsClient.MaterialSnapshot, Map<String, Integer>> operation;

        PendingImport(Minecraft minecraft, StockKeeperRequestScreen screen, MaterialsButton button) {
            this.screen = screen;
            this.button = button;
            this.player = minecraft.player;
            this.level = minecraft.level;
            this.menu = screen.getMenu();
            this.operation = new MaterialImport<>(
                    System.nanoTime(),
                    () -> valid(minecraft),
                    () -> {
                        var inventory = PlayerInventoryMaterials.snapshot(minecraft);
                        return new MaterialImport.Inventory<>(inventory.counts(), inventory.complete(), inventory.available());
                    },
                    (materials, inventory) -> CreateStockKeeperMaterials.applyMaterials(minecraft, screen, materials, inventory),
                    failure -> {
                        CreateStockKeeperMaterials.finish(this);
                        if (failure == null) {
                            return;
                        }
                        if (failure.cause() != null) {
                            System.err.println("[InvSearch] Material import failed (" + failure.reason() + "): " + failure.cause());
                        }
                        var key = switch (failure.reason()) {
                            case MATERIALS -> "unavailable";
                            case INVENTORY -> "inventory_unavailable";
                            case APPLY -> "import_failed";
                        };
                        button.setTooltip(Tooltip.create(Component.translatable("invsearch.create." + key)));
                        CreateStockKeeperMaterials.message(minecraft, key, ChatFormatting.YELLOW);
                    });
        }

        /**
         * Identity checks: the import stays valid only while the same player has the same screen
         * and menu open in the same level.
         */
        boolean valid(Minecraft minecraft) {
            return minecraft.player == player
                    && minecraft.level == level
                    && minecraft.screen == screen
                    && player.containerMenu == menu;
        }
    }

    private static void message(Minecraft minecraft, String key, ChatFormatting color, Object... args) {
        ClientUi.sendSystemMessage(
                minecraft,
                Component.literal("[InvSearch] ")
                        .append(Component.translatable("invsearch.create." + key, args))
                        .withStyle(color));
    }

    private static final class MaterialsButton extends Button {
        private final ItemStack icon = new ItemStack(Items.PAPER);
        private boolean loading;

        MaterialsButton(StockKeeperRequestScreen screen) {
            // Places an 18×18 button 13 pixels left of the GUI, but never closer than x=2 to the
            // screen edge.
            super(
                    Math.max(2, screen.getGuiLeft() - 13),
                    screen.getGuiTop() + 18,
                    18,
                    18,
                    Component.translatable("invsearch.create.load_materials"),
                    button -> loadMaterials(screen, (MaterialsButton) button),
                    DEFAULT_NARRATION);
            setTooltip(Tooltip.create(getMessage()));
        }

        @Override
        public void renderString(GuiGraphicsExtractor graphics, Font font, int color) {
            graphics.fakeItem(icon, getX() + 1, getY() + 1);
        }
    }
}
