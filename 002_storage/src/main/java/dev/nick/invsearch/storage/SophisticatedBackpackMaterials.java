/*
 * Adds a button to backpack screens that, when pressed, fetches a remaining-materials snapshot
 * off-thread and then moves items from backpack storage slots into the player's inventory with
 * simulated pickup clicks until every required count is carried. One static Job holds the run:
 * startOrCancel creates or cancels it, tick performs at most one transfer per batch interval, and
 * finish clears it and posts a chat message. Every click goes through a reflectively obtained
 * screen method, so if that lookup fails the button is inactive and no job starts. A job also ends
 * when the screen, player, level or menu changes, after the timeout, or when slot counts differ
 * from what a transfer predicted.
 */
package dev.nick.invsearch.storage;

import java.lang.reflect.Method;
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
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.p3pp3rf1y.sophisticatedbackpacks.client.gui.BackpackScreen;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer;
import net.p3pp3rf1y.sophisticatedcore.client.gui.StorageScreenBase;

final class SophisticatedBackpackMaterials {
    /**
     * Wait between transfers, 150 ms, so each move is seen in the menu before the next one starts.
     */
    private static final long BATCH_INTERVAL_NS = 150_000_000L;
    /**
     * Limit of 30 s, measured from job creation, so it includes the time spent waiting for the
     * snapshot.
     */
    private static final long TIMEOUT_NS = 30_000_000_000L;
    /**
     * Resolved once when the class loads; null disables both the button and startOrCancel.
     */
    private static final Method CLICK_HANDLER = findClickHandler();
    /**
     * Read and written only on the client thread; the async snapshot callback returns there
     * through client.execute before touching it.
     */
    private static Job current;

    private SophisticatedBackpackMaterials() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Init.Post.class, event -> {
            if (event.getScreen() instanceof BackpackScreen screen) event.addListener(new MaterialsButton(screen));
        });
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> tick());
    }

    private static Method findClickHandler() {
        try {
            // trySetAccessible returns false instead of throwing when access is refused, and that
            // case also yields null.
            var method = StorageScreenBase.class.getDeclaredMethod("handleInventoryMouseClick", int.class, int.class, ContainerInput.class);
            return method.trySetAccessible() ? method : null;
        } catch (ReflectiveOperationException | RuntimeException error) {
            System.err.println("[InvSearch] Sophisticated backpack click handler unavailable: " + error);
            return null;
        }
    }

    private static void startOrCancel(BackpackScreen screen) {
        var client = Minecraft.getInstance();
        // Pressing the button again on the screen that owns the running job cancels it and reports
        // the amount pulled so far.
        if (current != null && current.screen == screen) {
            finish("cancelled", ChatFormatting.YELLOW, current.pulled);
            return;
        }
        if (CLICK_HANDLER == null || client.player == null || client.level == null || client.screen != screen
                || client.player.containerMenu != screen.getMenu()) return;
        // Transfers are pickup clicks, and each step checks the cursor count, so an item already
        // held would break every expected count.
        if (!screen.getMenu().getCarried().isEmpty()) {
            message("cursor_busy", ChatFormatting.YELLOW);
            return;
        }

        // The job is published before the snapshot arrives; while required is null, tick only
        // checks validity and the timeout.
        Job job = new Job(screen, client.player, client.level);
        current = job;
        CompletableFuture.supplyAsync(StrutrAapeMaterialsClient::remainingMaterialsSnapshot)
                .whenComplete((snapshot, error) -> client.execute(() -> {
                    // Drops the result if the job was cancelled or replaced while the snapshot was
                    // being computed.
                    if (current != job) return;
                    if (!job.isCurrent(client)) {
                        current = null;
                    } else if (error != null || snapshot == null || !snapshot.available()) {
                        finish("unavailable", ChatFormatting.YELLOW);
                    } else {
                        job.required = MaterialRequirements.counts(snapshot.rows());
                    }
                }));
    }

    /**
     * Runs every client tick and makes at most one transfer per call; each transfer returns
     * immediately after it is recorded.
     */
    private static void tick() {
        var job = current;
        if (job == null) return;
        var client = Minecraft.getInstance();
        if (!job.isCurrent(client)) {
            current = null;
            return;
        }
        long now = System.nanoTime();
        if (now - job.startedAt > TIMEOUT_NS) {
            finish("timeout", ChatFormatting.YELLOW, job.pulled);
            return;
        }
        if (job.required == null || now < job.nextBatchAt) return;
        // A non-empty cursor here means something outside the job picked up an item, so the click
        // plans can no longer be trusted.
        if (!job.menu.getCarried().isEmpty()) {
            finish("cursor_busy", ChatFormatting.YELLOW);
            return;
        }
        var carried = PlayerInventoryMaterials.countsWithoutBackpacks(client);
        // Checks that the previous transfer is still in the inventory: if 10 planks were moved
        // onto 5, 15 are expected, and a lower count means they were taken, so the job stops.
        if (job.lastItemId != null && carried.getOrDefault(job.lastItemId, 0) < job.expectedInventoryCount) {
            finish("changed", ChatFormatting.YELLOW);
            return;
        }
        // Finishes with "covered" when nothing had to be pulled and "complete" otherwise.
        if (job.required.entrySet().stream().allMatch(entry -> carried.getOrDefault(entry.getKey(), 0) >= entry.getValue())) {
            finish(job.pulled == 0 ? "covered" : "complete", ChatFormatting.GREEN, job.pulled);
            return;
        }

        // Only hotbar and main-inventory slots are valid destinations; the filter is the same one
        // the button uses for placement.
        var destinations = job.menu.slots.stream().filter(slot -> isPlayerSlot(slot, job.player)).toList();
        for (int i = 0; i < job.menu.getNumberOfStorageInventorySlots(); i++) {
            var source = job.menu.getSlot(i);
            var stack = source.getItem();
            // The source must allow both pickup and placing back, because a planned transfer may
            // return a remainder to the source slot.
            if (stack.isEmpty() || !source.mayPickup(job.player) || !source.mayPlace(stack)) continue;
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            // Shortfall for this item, floored at zero: if 64 are required and 40 are carried,
            // wanted is 24.
            int wanted = Math.max(0, job.required.getOrDefault(id, 0) - carried.getOrDefault(id, 0));
            if (wanted == 0) continue;

            // Top up matching stacks first, then fall back to empty slots.
            for (boolean empty : new boolean[] {false, true}) {
                for (Slot destination : destinations) {
                    var existing = destination.getItem();
                    // The first pass accepts only occupied slots and the second only empty ones,
                    // matching the stated order.
                    if (existing.isEmpty() != empty || !destination.mayPlace(stack)) continue;
                    if (!empty && !ItemStack.isSameItemSameComponents(stack, existing)) continue;
                    // Room left in the destination: with both limits at 64 and 50 already present,
                    // capacity is 14.
                    int capacity = Math.max(0, Math.min(destination.getMaxStackSize(stack), stack.getMaxStackSize()) - existing.getCount());
                    // An empty plan means this destination cannot take anything useful, so the
                    // next one is tried.
                    var clicks = BackpackMaterialTransfer.plan(stack.getCount(), existing.getCount(), stack.getMaxStackSize(), capacity, wanted);
                    if (clicks.isEmpty()) continue;
                    // A single-item copy that serves as the item and component template for every
                    // state check during the clicks.
                    var expectedItem = stack.copyWithCount(1);
                    int oldCount = existing.getCount();
                    try {
                        boolean matched = BackpackMaterialTransfer.execute(clicks, new BackpackMaterialTransfer.Port() {
                            @Override
                            public void click(boolean fromSource, int button) {
                                try {
                                    // fromSource selects between the two menu slot indices; every
                                    // click is a plain pickup with the planned mouse button.
                                    CLICK_HANDLER.invoke(job.screen, fromSource ? source.index : destination.index, button, ContainerInput.PICKUP);
                                } catch (ReflectiveOperationException error) {
                                    throw new IllegalStateException("Sophisticated backpack click failed", error);
                                }
                            }

                            @Override
                            public boolean matches(BackpackMaterialTransfer.Counts expected) {
                                // After a step, source, destination and cursor must each hold
                                // exactly the predicted count of the same item, with a count of
                                // zero meaning empty.
                                return stackMatches(source.getItem(), expectedItem, expected.source())
                                        && stackMatches(destination.getItem(), expectedItem, expected.destination())
                                        && stackMatches(job.menu.getCarried(), expectedItem, expected.cursor());
                            }
                        });
                        if (!matched) {
                            finish("changed", ChatFormatting.YELLOW);
                            return;
                        }
                    } catch (RuntimeException error) {
                        System.err.println("[InvSearch] Backpack material transfer stopped: " + error);
                        finish("changed", ChatFormatting.YELLOW);
                        return;
                    }
                    // The amount moved comes from the destination's change in count, not from the
                    // plan.
                    int moved = destination.getItem().getCount() - oldCount;
                    job.pulled += moved;
                    job.lastItemId = id;
                    // Stored so the next tick can confirm the moved items are still in the
                    // inventory.
                    job.expectedInventoryCount = MaterialRequirements.addCounts(carried.getOrDefault(id, 0), moved);
                    job.nextBatchAt = now + BATCH_INTERVAL_NS;
                    return;
                }
            }
        }
        // No storage slot could supply any missing item, so the remaining requirements cannot be
        // met from this backpack.
        finish("partial", ChatFormatting.YELLOW, job.pulled);
    }

    /**
     * Indices 0 to 35 of the player inventory are the hotbar and main grid; armour and offhand
     * fall outside this range.
     */
    private static boolean isPlayerSlot(Slot slot, LocalPlayer player) {
        return slot.container == player.getInventory()
                && slot.getContainerSlot() >= 0
                && slot.getContainerSlot() < 36;
    }

    private static boolean stackMatches(ItemStack actual, ItemStack expected, int count) {
        return count == 0 ? actual.isEmpty()
                : actual.getCount() == count && ItemStack.isSameItemSameComponents(actual, expected);
    }

    /**
     * Clears the job before messaging, so tick and the button see it as ended right away.
     */
    private static void finish(String key, ChatFormatting color, Object... args) {
        current = null;
        message(key, color, args);
    }

    /**
     * Message keys sit under the invsearch.backpack namespace; args are passed through as
     * translation arguments.
     */
    private static void message(String key, ChatFormatting color, Object... args) {
        ClientUi.sendSystemMessage(Minecraft.getInstance(),
                Component.literal("[InvSearch] ").append(Component.translatable("invsearch.backpack." + key, args))
                        .withStyle(color));
    }

    private static final class Job {
        final BackpackScreen screen;
        final BackpackContainer menu;
        final LocalPlayer player;
        final ClientLevel level;
        final long startedAt = System.nanoTime();
        /**
         * Null until the snapshot arrives; maps item registry ids to required counts.
         */
        Map<String, Integer> required;
        long nextBatchAt;
        long pulled;
        /**
         * Item id and expected inventory count of the last transfer, both checked at the start of
         * the next tick.
         */
        String lastItemId;
        int expectedInventoryCount;

        Job(BackpackScreen screen, LocalPlayer player, ClientLevel level) {
            this.screen = screen;
            this.menu = screen.getMenu();
            this.player = player;
            this.level = level;
        }

        /**
         * Any change of screen, player, level or open menu means the captured slots no longer
         * belong to the open session.
         */
        boolean isCurrent(Minecraft client) {
            return client.screen == screen && client.player == player && client.level == level
                    && player.containerMenu == menu;
        }
    }

    private static final class MaterialsButton extends Button {
        private final BackpackScreen screen;
        private final ItemStack pullIcon = new ItemStack(Items.HOPPER);
        private final ItemStack cancelIcon = new ItemStack(Items.BARRIER);
        private String tooltipKey = "";

        MaterialsButton(BackpackScreen screen) {
            super(0, 0, 14, 14, Component.translatable("invsearch.backpack.pull"),
                    button -> startOrCancel(screen), DEFAULT_NARRATION);
            this.screen = screen;
            updateState();
        }

        /**
         * Recomputed on every render, so position, state and tooltip follow the job and the layout
         * without any event hook.
         */
        private void updateState() {
            var player = Minecraft.getInstance().player;
            if (player == null) {
                active = false;
                return;
            }
            // Finds the top-left corner of the player slots; if the menu has none, both stay at
            // MAX_VALUE and the button is hidden.
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
            for (var slot : screen.getMenu().slots)
                if (isPlayerSlot(slot, player)) {
                    left = Math.min(left, slot.x);
                    top = Math.min(top, slot.y);
                }
            visible = left != Integer.MAX_VALUE;
            if (!visible) return;
            // Sits 118 pixels right of that corner and 15 pixels above it, in screen coordinates.
            setX(screen.getGuiLeft() + left + 118);
            setY(screen.getGuiTop() + top - 15);
            active = CLICK_HANDLER != null;
            boolean busy = current != null && current.screen == screen;
            String key = CLICK_HANDLER == null ? "unsupported" : busy ? "cancel" : "pull";
            // The message and tooltip are rebuilt only when the key changes, not on every frame.
            if (!key.equals(tooltipKey)) {
                tooltipKey = key;
                setMessage(Component.translatable("invsearch.backpack." + key));
                setTooltip(Tooltip.create(getMessage()));
            }
        }

        @Override
        public void renderWidget(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            updateState();
            if (visible) super.renderWidget(graphics, mouseX, mouseY, partialTick);
        }

        /**
         * Draws an item icon at three-quarter scale instead of the label text: a barrier while
         * this screen's job runs, a hopper otherwise.
         */
        public void renderString(GuiGraphicsExtractor graphics, Font font, int color) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(getX() + 1, getY() + 1);
            graphics.pose().scale(0.75F, 0.75F);
            graphics.fakeItem(current != null && current.screen == screen ? cancelIcon : pullIcon, 0, 0);
            graphics.pose().popMatrix();
        }
    }
}
