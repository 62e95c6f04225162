/*
 * Watches the client's open container menu, works out which storage block it belongs to, and
 * writes a JSON snapshot of its slots into the repository. tick throttles to one scan per 200 ms
 * and hands off to scanOnClientThread. That method resets per-session state when the level or
 * player changes, publishes world, position and inventory counts, and then either flushes and
 * forgets the active container or tracks the one now open. The block for a newly opened menu is
 * chosen in this order: a recent interaction recorded by rememberInteractedStorageTarget in a
 * lock-guarded static field, then the block under the crosshair, then the last looked-at block
 * within its TTL. indexActiveContainer validates that target and writes a snapshot only when a key
 * built from the target, container id and slot signature changes. A separate throttled sweep
 * checks indexed chests in the current dimension and announces those that
 * StorageKnownChestValidator.keepOrRemove does not keep.
 */
package dev.nick.invsearch.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Instance fields hold one scanner's state between ticks. lastInteractedTarget is the only static
 * field, and every read or write of it synchronizes on the class object.
 */
final class StorageChestScanner {
    /**
     * Compared with differences of System.nanoTime values in tick; 200,000,000 ns is 200 ms.
     */
    private static final long SCAN_INTERVAL_NANOS = 200_000_000L;
    /**
     * Wall-clock milliseconds; player inventory counts are pushed to the repository at most once
     * per 500 ms.
     */
    private static final long PLAYER_INVENTORY_REFRESH_INTERVAL_MS = 500L;
    /**
     * lastTarget is returned by recentTarget only while it is at most 1,500 ms old.
     */
    private static final long TARGET_TTL_MS = 1_500L;
    /**
     * An interaction target is used only if a new menu is seen at most 1,500 ms after the
     * interaction was recorded.
     */
    private static final long INTERACTION_TARGET_TTL_MS = 1_500L;
    /**
     * The stale-chest sweep in removeMissingIndexedChests runs at most once per 2,000 ms.
     */
    private static final long MISSING_CHEST_CHECK_INTERVAL_MS = 2_000L;
    /**
     * Set by rememberInteractedStorageTarget and cleared by consumeRecentInteractedTarget or a
     * session change, always under the class lock.
     */
    private static TargetBlock lastInteractedTarget;

    /**
     * Zero means no scan yet, so tick never throttles its first call.
     */
    private long lastScanAtNanos;
    /**
     * scannedLevel and scannedPlayer are compared by identity; a different object for either one
     * counts as a new session.
     */
    private ClientLevel scannedLevel;
    private LocalPlayer scannedPlayer;
    /**
     * Last storage block under the crosshair while no storage menu was open; it may be null.
     */
    private TargetBlock lastTarget;
    /**
     * -1 means nothing is tracked. A menu whose containerId differs from this value is treated as
     * newly opened.
     */
    private int activeContainerId = -1;
    private AbstractContainerMenu activeMenu;
    /**
     * Menu whose target failed validation. It is skipped until a non-storage screen or a session
     * change clears it, or another menu replaces it.
     */
    private AbstractContainerMenu invalidatedMenu;
    private TargetBlock activeTarget;
    /**
     * Block records captured for activeTarget. An empty list makes indexActiveContainer fetch them
     * again before indexing a real block.
     */
    private List<StorageRepository.ObservedBlockRecord> activeObservedBlocks = List.of();
    /**
     * Empty means nothing was written for the current container, so the first computed key always
     * differs and triggers a write.
     */
    private String lastIndexedKey = "";
    private long lastMissingChestCheckAt;
    private long lastPlayerInventoryRefreshAt;

    /**
     * Entry point, called repeatedly. lastScanAtNanos is set before scanning, so a scan that
     * throws still waits a full interval. The RuntimeException is printed rather than passed to
     * the caller.
     */
    void tick(Minecraft minecraft) {
        if (minecraft == null) {
            return;
        }

        long now = System.nanoTime();
        boolean sessionChanged = minecraft.level != scannedLevel || minecraft.player != scannedPlayer;
        // A session change skips the throttle. Example: last scan at 1,000,000,000 ns and now
        // 1,150,000,000 ns gives 150 ms, which is under 200 ms, so the call returns.
        if (!sessionChanged && lastScanAtNanos != 0L && now - lastScanAtNanos < SCAN_INTERVAL_NANOS) {
            return;
        }
        lastScanAtNanos = now;

        try {
            scanOnClientThread(minecraft);
        } catch (RuntimeException error) {
            System.err.println("[InvSearch] Unable to scan the current container: " + error);
            error.printStackTrace();
        }
    }

    private void scanOnClientThread(Minecraft minecraft) {
        StorageRepository repository = StorageIndexerMod.repository();
        // On a new session every tracked value is dropped, including the static interaction
        // target, so a click recorded in the previous level is never applied to the new one.
        // Zeroing both timestamps makes the refresh and the sweep run on this scan.
        if (minecraft.level != scannedLevel || minecraft.player != scannedPlayer) {
            resetOpenContainer();
            invalidatedMenu = null;
            lastTarget = null;
            synchronized (StorageChestScanner.class) {
                lastInteractedTarget = null;
            }
            scannedLevel = minecraft.level;
            scannedPlayer = minecraft.player;
            lastMissingChestCheckAt = 0L;
            lastPlayerInventoryRefreshAt = 0L;
        }

        // Without a player, level or repository nothing can be scoped. The repository, when
        // present, forgets its current world.
        if (minecraft.player == null || minecraft.level == null || repository == null) {
            if (repository != null) {
                repository.clearCurrentWorld();
            }
            resetOpenContainer();
            return;
        }

        // worldScope returns null for a server with a blank address or when neither a server nor
        // an integrated server is present.
        WorldScope world = worldScope(minecraft);
        if (world == null) {
            repository.clearCurrentWorld();
            resetOpenContainer();
            return;
        }
        repository.setCurrentWorld(world.key, world.name);
        repository.setCurrentPlayerPosition(
                world.key,
                world.name,
                minecraft.level.dimension().identifier().toString(),
                minecraft.player.getX(),
                minecraft.player.getY(),
                minecraft.player.getZ()
        );
        AbstractContainerMenu menu = minecraft.player.containerMenu;
        // isStorageMenu already rejects the creative screen. The identity check also excludes the
        // player's own inventory menu, whatever its slot count.
        boolean storageMenuOpen = isStorageMenu(minecraft, menu) && menu != minecraft.player.inventoryMenu;

        long now = System.currentTimeMillis();
        // Because the timestamp starts at 0, the first scan of a session always refreshes the
        // counts.
        if (now - lastPlayerInventoryRefreshAt >= PLAYER_INVENTORY_REFRESH_INTERVAL_MS) {
            lastPlayerInventoryRefreshAt = now;
            repository.setCurrentPlayerInventoryCounts(PlayerInventoryMaterials.counts(minecraft));
        }

        // When no storage menu is open, the last tracked menu is indexed one final time before its
        // state is reset, so changes since the previous tick are kept. The looked-at block is then
        // remembered for the next menu that opens.
        if (!storageMenuOpen) {
            flushActiveContainer(minecraft);
            resetOpenContainer();
            invalidatedMenu = null;
            rememberLookedAtBlock(minecraft);
            removeMissingIndexedChests(minecraft, world);
            return;
        }

        // The stale-chest sweep runs here too, so it continues while a container is open.
        removeMissingIndexedChests(minecraft, world);

        // Only the exact menu object that failed validation is skipped; a new menu falls through
        // and clears the mark.
        if (menu == invalidatedMenu) {
            return;
        }
        invalidatedMenu = null;

        // A new container id first flushes the previous container, then resolves the target. The
        // cached lastTarget is used only for chest and shulker box menus, and only when no
        // interaction or crosshair target exists.
        if (menu.containerId != activeContainerId) {
            flushActiveContainer(minecraft);
            activeContainerId = menu.containerId;
            activeMenu = menu;
            TargetBlock interactedTarget = consumeRecentInteractedTarget();
            TargetBlock recentTarget = interactedTarget == null ? currentTarget(minecraft) : interactedTarget;
            if (recentTarget == null && canUseCachedTarget(menu)) {
                recentTarget = recentTarget();
            }
            // Ender chest contents are stored under a per-player virtual target, not under a block
            // position. When the resolved block is a physical ender chest, only an empty marker is
            // written there.
            if (isEnderChestMenu(menu)) {
                activeTarget = enderChestTarget(minecraft);
                recordPhysicalEnderChestMarker(minecraft, recentTarget);
            } else {
                // For double chests both halves map to one canonical position, so opening either
                // side updates the same record.
                activeTarget = canonicalDoubleChestTarget(minecraft, menu, recentTarget);
            }
            activeObservedBlocks = observedBlocks(minecraft, activeTarget);
            // Clearing the key forces the first indexing of this container to write a snapshot and
            // to announce it.
            lastIndexedKey = "";
            indexActiveContainer(minecraft, menu, true);
            return;
        }

        // Same container as the last tick: the menu reference is refreshed and indexing repeats
        // silently, writing only if the signature changed.
        activeMenu = menu;
        indexActiveContainer(minecraft, menu, false);
    }

    /**
     * Re-indexes the last tracked menu without announcing. Unchanged contents produce the same
     * key, so nothing is written.
     */
    private void flushActiveContainer(Minecraft minecraft) {
        if (activeMenu == null) {
            return;
        }
        indexActiveContainer(minecraft, activeMenu, false);
    }

    /**
     * Checks run in order: a target must exist and not be invalidated; real blocks must pass
     * keepOrRemove, have observed blocks, and have every observed position loaded; stock tickers
     * are skipped; the slot count must be positive and fit the chest layout. Only then is the
     * signature key compared.
     */
    private void indexActiveContainer(Minecraft minecraft, AbstractContainerMenu menu, boolean announce) {
        if (activeTarget == null) {
            return;
        }
        if (menu == invalidatedMenu) {
            return;
        }
        WorldScope world = worldScope(minecraft);
        if (world == null) {
            return;
        }
        // Virtual targets, whose dimension starts with "invsearch:", have no block in the world,
        // so block validation and load checks are skipped.
        if (!activeTarget.dimension.startsWith("invsearch:")) {
            if (!StorageKnownChestValidator.keepOrRemove(
                    minecraft,
                    StorageIndexerMod.repository(),
                    world.key,
                    activeTarget.dimension,
                    activeTarget.x,
                    activeTarget.y,
                    activeTarget.z,
                    activeTarget.containerType,
                    activeObservedBlocks
            )) {
                // A failed validation marks this menu and clears all tracking, so later ticks skip
                // it through the menu == invalidatedMenu checks.
                invalidatedMenu = menu;
                resetOpenContainer();
                return;
            }
            // The observed blocks may be empty when first captured. They are fetched again here,
            // and if still empty this tick indexes nothing.
            if (activeObservedBlocks.isEmpty()) {
                activeObservedBlocks = observedBlocks(minecraft, activeTarget);
                if (activeObservedBlocks.isEmpty()) {
                    return;
                }
            }
            // Indexing happens only when every observed block position is loaded in the client
            // level.
            for (StorageRepository.ObservedBlockRecord block : activeObservedBlocks) {
                if (!minecraft.level.isLoaded(new BlockPos(block.x, block.y, block.z))) {
                    return;
                }
            }
        }
        // A target of type "create:stock_ticker" is never snapshotted by this path.
        if ("create:stock_ticker".equals(activeTarget.containerType)) {
            return;
        }
        int containerSlots = containerSlotCount(menu);
        if (containerSlots <= 0) {
            return;
        }
        if (menu instanceof ChestMenu && !activeObservedBlocks.isEmpty()) {
            String observedType = activeObservedBlocks.get(0).block_id;
            if ("minecraft:chest".equals(observedType) || "minecraft:trapped_chest".equals(observedType)) {
                // A single chest block gives 27 slots, so a double chest must show two observed
                // blocks and 54 slots. On a mismatch the observed blocks are dropped and this tick
                // indexes nothing. The next tick re-reads them through the empty-list branch
                // above, because lastIndexedKey is left as it was.
                if (containerSlots != activeObservedBlocks.size() * 27) {
                    activeObservedBlocks = List.of();
                    return;
                }
            }
        }

        // Example key: "minecraft:overworld:10,64,-3|5|0=empty;1=…;". It is built from the
        // dimension and coordinates, container id 5, and the per-slot signature. Any change in one
        // part causes a new write.
        String signature = inventorySignature(menu, containerSlots);
        String indexedKey = activeTarget.key() + "|" + menu.containerId + "|" + signature;
        if (!indexedKey.equals(lastIndexedKey)) {
            indexOpenContainer(minecraft, menu, activeTarget, containerSlots, indexedKey, announce);
        }
    }

    /**
     * The key is stored only after a successful upsert, so a null snapshot is retried on the next
     * tick. The announced count is the size of the slots array, which includes nested shulker
     * rows.
     */
    private void indexOpenContainer(
            Minecraft minecraft,
            AbstractContainerMenu menu,
            TargetBlock target,
            int containerSlots,
            String indexedKey,
            boolean announce
    ) {
        JsonObject snapshot = snapshot(minecraft, menu, target, containerSlots);
        if (snapshot == null) {
            return;
        }
        // Runs before the upsert, so the repository keeps the double chest only under the
        // snapshot's own position.
        removeOtherDoubleChestHalf(minecraft, target, snapshot);
        StorageIndexerMod.repository().upsertChestSnapshot(snapshot);
        lastIndexedKey = indexedKey;

        if (announce) {
            announceIndexed(minecraft, target, snapshot.getAsJsonArray("slots").size());
        }
    }

    /**
     * Overwrites lastTarget on every idle scan, with null when nothing suitable is under the
     * crosshair.
     */
    private void rememberLookedAtBlock(Minecraft minecraft) {
        lastTarget = currentTarget(minecraft);
    }

    /**
     * A block hit resolves to that block. An entity hit resolves through an item frame to a
     * storage block near it. Any other hit gives null.
     */
    private TargetBlock currentTarget(Minecraft minecraft) {
        if (minecraft.hitResult instanceof BlockHitResult blockHit && blockHit.getType() == HitResult.Type.BLOCK) {
            return storageTargetAt(minecraft, blockHit.getBlockPos());
        }
        if (minecraft.hitResult instanceof EntityHitResult entityHit && entityHit.getType() == HitResult.Type.ENTITY) {
            return itemFrameStorageTarget(minecraft, entityHit);
        }
        return null;
    }

    /**
     * For a frame, three positions are tried in order: the block behind it (opposite its facing),
     * its own block, and the block in front. getPos is tried first, then blockPosition as a
     * fallback with the same three offsets.
     */
    private TargetBlock itemFrameStorageTarget(Minecraft minecraft, EntityHitResult entityHit) {
        Entity entity = entityHit.getEntity();
        if (!(entity instanceof ItemFrame itemFrame)) {
            return null;
        }

        Direction facing = itemFrame.getDirection();
        Direction backingDirection = facing.getOpposite();
        BlockPos framePos = itemFrame.getPos();
        BlockPos entityPos = itemFrame.blockPosition();
        if (framePos != null) {
            TargetBlock target = firstStorageTargetAt(
                    minecraft,
                    framePos.relative(backingDirection),
                    framePos,
                    framePos.relative(facing)
            );
            if (target != null) {
                return target;
            }
        }
        return firstStorageTargetAt(
                minecraft,
                entityPos.relative(backingDirection),
                entityPos,
                entityPos.relative(facing)
        );
    }

    /**
     * Candidates are tried in the order given, and the first storage container found wins.
     */
    private TargetBlock firstStorageTargetAt(Minecraft minecraft, BlockPos... candidates) {
        for (BlockPos candidate : candidates) {
            TargetBlock target = storageTargetAt(minecraft, candidate);
            if (target != null) {
                return target;
            }
        }
        return null;
    }

    /**
     * Returns null unless the position holds a loaded storage container. The target is stamped
     * with the current wall-clock time for TTL checks and takes its containerType from the block
     * id.
     */
    private static TargetBlock storageTargetAt(Minecraft minecraft, BlockPos pos) {
        if (!StorageContainerTargets.isLoadedStorageContainer(minecraft, pos)) {
            return null;
        }
        String dimension = minecraft.level.dimension().identifier().toString();
        return new TargetBlock(
                dimension,
                pos.getX(),
                pos.getY(),
                pos.getZ(),
                System.currentTimeMillis(),
                StorageContainerTargets.blockId(minecraft, pos),
                null
        );
    }

    /**
     * Records the clicked block for the next new menu. Non-storage positions are ignored, and a
     * later call replaces an earlier one.
     */
    static void rememberInteractedStorageTarget(Minecraft minecraft, BlockPos pos) {
        if (minecraft == null || minecraft.player == null || minecraft.level == null || pos == null) {
            return;
        }
        TargetBlock target = storageTargetAt(minecraft, pos);
        if (target == null) {
            return;
        }
        synchronized (StorageChestScanner.class) {
            lastInteractedTarget = target;
        }
    }

    /**
     * One-shot read: the field is cleared whether the target is returned or has expired. Example:
     * recorded at 10,000 ms, read at 11,200 ms gives 1,200 ≤ 1,500, so it is used; read at 11,600
     * ms gives 1,600 > 1,500, so it is dropped.
     */
    private static TargetBlock consumeRecentInteractedTarget() {
        synchronized (StorageChestScanner.class) {
            if (lastInteractedTarget == null
                    || System.currentTimeMillis() - lastInteractedTarget.seenAt > INTERACTION_TARGET_TTL_MS) {
                lastInteractedTarget = null;
                return null;
            }
            TargetBlock target = lastInteractedTarget;
            lastInteractedTarget = null;
            return target;
        }
    }

    /**
     * Unlike the interaction target, lastTarget is not cleared on read and may be returned again
     * within its TTL.
     */
    private TargetBlock recentTarget() {
        if (lastTarget == null || System.currentTimeMillis() - lastTarget.seenAt > TARGET_TTL_MS) {
            return null;
        }
        return lastTarget;
    }

    /**
     * Changes only chest menus whose block is a non-single ChestBlock.
     * StorageContainerTargets.canonicalPosition picks the position, and seenAt, containerType and
     * label are carried over unchanged.
     */
    private TargetBlock canonicalDoubleChestTarget(Minecraft minecraft, AbstractContainerMenu menu, TargetBlock target) {
        if (!(menu instanceof ChestMenu) || target == null || minecraft.level == null) {
            return target;
        }
        BlockPos pos = new BlockPos(target.x, target.y, target.z);
        BlockState state = minecraft.level.getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
            return target;
        }
        BlockPos canonicalPos = StorageContainerTargets.canonicalPosition(minecraft, pos);
        if (canonicalPos.equals(pos)) {
            return target;
        }
        return new TargetBlock(
                target.dimension,
                canonicalPos.getX(),
                canonicalPos.getY(),
                canonicalPos.getZ(),
                target.seenAt,
                target.containerType,
                target.label
        );
    }

    /**
     * For a double chest, sends a removal for the connected half's position. The removal reuses
     * the snapshot's world object and the target's dimension.
     */
    private void removeOtherDoubleChestHalf(Minecraft minecraft, TargetBlock target, JsonObject snapshot) {
        if (target == null || minecraft.level == null) {
            return;
        }
        BlockPos pos = new BlockPos(target.x, target.y, target.z);
        BlockState state = minecraft.level.getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
            return;
        }
        BlockPos connectedPos = ChestBlock.getConnectedBlockPos(pos, state);
        if (connectedPos.equals(pos)) {
            return;
        }
        JsonObject removal = new JsonObject();
        removal.add("world", snapshot.getAsJsonObject("world"));
        JsonObject chest = new JsonObject();
        chest.addProperty("dimension", target.dimension);
        chest.addProperty("x", connectedPos.getX());
        chest.addProperty("y", connectedPos.getY());
        chest.addProperty("z", connectedPos.getZ());
        removal.add("chest", chest);
        StorageIndexerMod.repository().removeChest(removal);
    }

    /**
     * Throttled by MISSING_CHEST_CHECK_INTERVAL_MS. Records are checked only if they are in the
     * player's current dimension, not virtual, and at a loaded position. Each record that
     * keepOrRemove does not keep is announced.
     */
    private void removeMissingIndexedChests(Minecraft minecraft, WorldScope world) {
        long now = System.currentTimeMillis();
        if (now - lastMissingChestCheckAt < MISSING_CHEST_CHECK_INTERVAL_MS) {
            return;
        }
        lastMissingChestCheckAt = now;

        String activeDimension = minecraft.level.dimension().identifier().toString();
        for (StorageRepository.ChestRecord chest : StorageIndexerMod.repository().chests(world.key)) {
            if (chest.dimension == null || !chest.dimension.equals(activeDimension)) {
                continue;
            }
            if (chest.dimension.startsWith("invsearch:")) {
                continue;
            }
            BlockPos pos = new BlockPos(chest.x, chest.y, chest.z);
            if (!minecraft.level.isLoaded(pos)) {
                continue;
            }
            if (StorageKnownChestValidator.keepOrRemove(minecraft, StorageIndexerMod.repository(), chest)) {
                continue;
            }
            announceRemoved(minecraft, chest);
        }
    }

    /**
     * Returns null when no world scope exists. Empty slots are omitted. slotIndex comes from
     * getContainerSlot, the index within the underlying container, not the menu index. A shulker
     * box's contents follow its own row as extra rows.
     */
    private JsonObject snapshot(
            Minecraft minecraft,
            AbstractContainerMenu menu,
            TargetBlock target,
            int containerSlots
    ) {
        JsonObject snapshot = new JsonObject();
        WorldScope world = worldScope(minecraft);
        if (world == null) {
            return null;
        }

        JsonObject worldObject = new JsonObject();
        worldObject.addProperty("key", world.key);
        worldObject.addProperty("name", world.name);
        snapshot.add("world", worldObject);

        JsonObject chest = new JsonObject();
        chest.addProperty("dimension", target.dimension);
        chest.addProperty("x", target.x);
        chest.addProperty("y", target.y);
        chest.addProperty("z", target.z);
        snapshot.add("chest", chest);

        snapshot.addProperty("containerType", containerType(minecraft, menu, target));
        snapshot.addProperty("scannedBy", "minecraft-client");
        snapshot.addProperty("scannedAt", Instant.now().toString());
        snapshot.add("observedBlocks", StorageContainerTargets.observationJson(activeObservedBlocks));

        JsonArray slots = new JsonArray();
        // Bounded by both the container slot count and the menu size, so a short menu never
        // overruns its slot list.
        for (int slotIndex = 0; slotIndex < containerSlots && slotIndex < menu.slots.size(); slotIndex++) {
            Slot slot = menu.slots.get(slotIndex);
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) {
                continue;
            }

            JsonObject row = new JsonObject();
            row.addProperty("slotIndex", slot.getContainerSlot());
            row.addProperty("itemId", itemId(stack));
            row.addProperty("count", stack.getCount());
            // Hex of hashItemAndComponents, which is the same hash used in inventorySignature.
            row.addProperty("nbtHash", Integer.toHexString(ItemStack.hashItemAndComponents(stack)));
            addDisplayMetadata(row, stack);
            addNbtSearch(row, stack);
            addEnchantments(row, stack);
            slots.add(row);
            addNestedShulkerSlots(slots, slot.getContainerSlot(), stack);
        }
        snapshot.add("slots", slots);
        return snapshot;
    }

    /**
     * Builds a row with the same fields as snapshot rows, but with a slot index and count supplied
     * by the caller. It adds no nested rows, and returns null for a null or empty stack or a count
     * of zero or less.
     */
    static JsonObject stockItemSnapshot(ItemStack stack, int slotIndex, int count) {
        if (stack == null || stack.isEmpty() || count <= 0) {
            return null;
        }
        JsonObject row = new JsonObject();
        row.addProperty("slotIndex", slotIndex);
        row.addProperty("itemId", itemId(stack));
        row.addProperty("count", count);
        row.addProperty("nbtHash", Integer.toHexString(ItemStack.hashItemAndComponents(stack)));
        addDisplayMetadata(row, stack);
        addNbtSearch(row, stack);
        addEnchantments(row, stack);
        return row;
    }

    /**
     * Copies the box's contents into a 27-slot list and adds one row per non-empty nested stack,
     * linked to its parent slot. The count is multiplied by the parent stack size, at least 1.
     * Example: 2 stacked boxes each holding 64 torches gives a count of 128.
     */
    private void addNestedShulkerSlots(JsonArray slots, int parentSlotIndex, ItemStack shulkerStack) {
        if (!isShulkerBoxItem(shulkerStack)) {
            return;
        }

        ItemContainerContents contents = shulkerStack.get(DataComponents.CONTAINER);
        if (contents == null) {
            return;
        }

        String containerItemId = itemId(shulkerStack);
        String containerNbtHash = Integer.toHexString(ItemStack.hashItemAndComponents(shulkerStack));
        int parentCount = Math.max(1, shulkerStack.getCount());
        NonNullList<ItemStack> nestedStacks = NonNullList.withSize(27, ItemStack.EMPTY);
        contents.copyInto(nestedStacks);
        for (int nestedSlotIndex = 0; nestedSlotIndex < nestedStacks.size(); nestedSlotIndex++) {
            ItemStack nestedStack = nestedStacks.get(nestedSlotIndex);
            if (nestedStack.isEmpty()) {
                continue;
            }

            JsonObject row = new JsonObject();
            row.addProperty("slotIndex", nestedSlotIndex(parentSlotIndex, nestedSlotIndex));
            row.addProperty("itemId", itemId(nestedStack));
            row.addProperty("count", nestedStack.getCount() * parentCount);
            row.addProperty("nbtHash", Integer.toHexString(ItemStack.hashItemAndComponents(nestedStack)));
            addDisplayMetadata(row, nestedStack);
            addNbtSearch(row, nestedStack);
            addEnchantments(row, nestedStack);
            row.addProperty("parentSlotIndex", parentSlotIndex);
            row.addProperty("nestedSlotIndex", nestedSlotIndex);
            row.addProperty("slotPath", parentSlotIndex + ">" + nestedSlotIndex);
            row.addProperty("containerItemId", containerItemId);
            row.addProperty("containerNbtHash", containerNbtHash);
            slots.add(row);
        }
    }

    /**
     * Example: "0=empty;1=minecraft:stone:64:<hex>;". Every container slot contributes, including
     * empty ones, so a stack moved between slots also changes the string.
     */
    private String inventorySignature(AbstractContainerMenu menu, int containerSlots) {
        StringBuilder signature = new StringBuilder();
        for (int slotIndex = 0; slotIndex < containerSlots && slotIndex < menu.slots.size(); slotIndex++) {
            ItemStack stack = menu.slots.get(slotIndex).getItem();
            if (stack.isEmpty()) {
                signature.append(slotIndex).append("=empty;");
                continue;
            }
            signature.append(slotIndex)
                    .append('=')
                    .append(itemId(stack))
                    .append(':')
                    .append(stack.getCount())
                    .append(':')
                    .append(Integer.toHexString(ItemStack.hashItemAndComponents(stack)))
                    .append(';');
        }
        return signature.toString();
    }

    /**
     * Accepts chest and shulker box menus, or any menu with more than 36 slots, but never while
     * the creative inventory screen is shown.
     */
    private static boolean isStorageMenu(Minecraft minecraft, AbstractContainerMenu menu) {
        if (ClientUi.screen(minecraft) instanceof CreativeModeInventoryScreen) {
            return false;
        }
        return menu instanceof ChestMenu
                || menu instanceof ShulkerBoxMenu
                || menu.slots.size() > 36;
    }

    /**
     * Restricts the lastTarget fallback to chest and shulker box menus; other menus need an
     * interaction or crosshair target.
     */
    private static boolean canUseCachedTarget(AbstractContainerMenu menu) {
        return menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu;
    }

    private static boolean isShulkerBoxItem(ItemStack stack) {
        return stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() instanceof ShulkerBoxBlock;
    }

    /**
     * The "enchantments" key is added only when at least one enchantment exists.
     */
    private static void addEnchantments(JsonObject row, ItemStack stack) {
        JsonArray enchantments = enchantments(stack);
        if (!enchantments.isEmpty()) {
            row.add("enchantments", enchantments);
        }
    }

    /**
     * Each text field is added only when the generated text is not blank.
     */
    private static void addNbtSearch(JsonObject row, ItemStack stack) {
        String nbtData = StorageSearchText.stackNbtDataText(stack);
        if (!nbtData.isBlank()) {
            row.addProperty("nbtData", nbtData);
        }
        String nbtSearch = StorageSearchText.stackNbtSearchText(stack);
        if (!nbtSearch.isBlank()) {
            row.addProperty("nbtSearch", nbtSearch);
        }
    }

    /**
     * Every field is optional and omitted when blank or, for the potion color, null.
     */
    private static void addDisplayMetadata(JsonObject row, ItemStack stack) {
        String customVariant = StoredItemData.customVariant(stack);
        if (!customVariant.isBlank()) {
            row.addProperty("customVariant", customVariant);
        }
        String itemComponents = StoredItemData.encode(stack);
        if (!itemComponents.isBlank()) {
            row.addProperty("itemComponents", itemComponents);
        }
        String displayName = StorageSearchText.stackDisplayName(stack);
        if (!displayName.isBlank()) {
            row.addProperty("displayName", displayName);
        }
        String potionId = StorageSearchText.stackPotionId(stack);
        if (!potionId.isBlank()) {
            row.addProperty("potionId", potionId);
        }
        Integer potionColor = StorageSearchText.stackPotionColor(stack);
        if (potionColor != null) {
            row.addProperty("potionColor", potionColor);
        }
    }

    /**
     * Normal enchantments come first, then stored ones such as those on books, in one array.
     */
    private static JsonArray enchantments(ItemStack stack) {
        JsonArray rows = new JsonArray();
        addEnchantments(rows, stack.get(DataComponents.ENCHANTMENTS));
        addEnchantments(rows, stack.get(DataComponents.STORED_ENCHANTMENTS));
        return rows;
    }

    /**
     * Each entry gives the registered id, the description text, the numeric level, and the full
     * display label for that level.
     */
    private static void addEnchantments(JsonArray rows, ItemEnchantments enchantments) {
        if (enchantments == null || enchantments.isEmpty()) {
            return;
        }
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.entrySet()) {
            Holder<Enchantment> enchantment = entry.getKey();
            int level = entry.getIntValue();
            JsonObject row = new JsonObject();
            row.addProperty("id", enchantment.getRegisteredName());
            row.addProperty("name", enchantment.value().description().getString());
            row.addProperty("level", level);
            row.addProperty("label", Enchantment.getFullname(enchantment, level).getString());
            rows.add(row);
        }
    }

    // Items inside a shulker box get indices far above any real container slot.
    private static int nestedSlotIndex(int parentSlotIndex, int nestedSlotIndex) {
        // Example: parent 4, nested 3 gives 100,000 + 400 + 3 = 100,403. Nested indices below 100
        // keep rows from different parents apart.
        return 100_000 + parentSlotIndex * 100 + nestedSlotIndex;
    }

    /**
     * Scans only the container part of the menu; the menu is an ender chest menu if any of those
     * slots is backed by a PlayerEnderChestContainer.
     */
    private static boolean isEnderChestMenu(AbstractContainerMenu menu) {
        int containerSlots = containerSlotCount(menu);
        for (int slotIndex = 0; slotIndex < containerSlots && slotIndex < menu.slots.size(); slotIndex++) {
            if (menu.slots.get(slotIndex).container instanceof PlayerEnderChestContainer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chest menus give rows × 9, for example 6 rows → 54. Shulker menus give 27. Other menus give
     * the slot total minus 36, never below zero, so 63 slots → 27.
     */
    static int containerSlotCount(AbstractContainerMenu menu) {
        if (menu instanceof ChestMenu chestMenu) {
            return chestMenu.getRowCount() * 9;
        }
        if (menu instanceof ShulkerBoxMenu) {
            return 27;
        }
        return Math.max(0, menu.slots.size() - 36);
    }

    /**
     * Precedence: the target's own type, then the current block id unless blank or air, then a
     * fallback chosen by menu class.
     */
    private static String containerType(Minecraft minecraft, AbstractContainerMenu menu, TargetBlock target) {
        if (target.containerType != null) {
            return target.containerType;
        }
        String blockId = blockId(minecraft, target);
        if (blockId != null && !blockId.isBlank() && !"minecraft:air".equals(blockId)) {
            return blockId;
        }
        if (menu instanceof ShulkerBoxMenu) {
            return "minecraft:shulker_box";
        }
        return "minecraft:chest";
    }

    /**
     * Writes a snapshot with an empty slots array only if the block at the target really is an
     * ender chest, so the real contents stay under the virtual per-player target.
     */
    private void recordPhysicalEnderChestMarker(Minecraft minecraft, TargetBlock target) {
        if (target == null || !"minecraft:ender_chest".equals(blockId(minecraft, target))) {
            return;
        }
        JsonObject snapshot = new JsonObject();
        WorldScope world = worldScope(minecraft);
        if (world == null) {
            return;
        }
        JsonObject worldObject = new JsonObject();
        worldObject.addProperty("key", world.key);
        worldObject.addProperty("name", world.name);
        snapshot.add("world", worldObject);

        JsonObject chest = new JsonObject();
        chest.addProperty("dimension", target.dimension);
        chest.addProperty("x", target.x);
        chest.addProperty("y", target.y);
        chest.addProperty("z", target.z);
        snapshot.add("chest", chest);
        snapshot.addProperty("containerType", "minecraft:ender_chest");
        snapshot.addProperty("scannedBy", "minecraft-client");
        snapshot.addProperty("scannedAt", Instant.now().toString());
        snapshot.add("observedBlocks", StorageContainerTargets.observationJson(observedBlocks(minecraft, target)));
        snapshot.add("slots", new JsonArray());
        StorageIndexerMod.repository().upsertChestSnapshot(snapshot);
    }

    private static String blockId(Minecraft minecraft, TargetBlock target) {
        return blockId(minecraft, new BlockPos(target.x, target.y, target.z));
    }

    /**
     * Registry key of the block currently in the client level at that position, as a string.
     */
    private static String blockId(Minecraft minecraft, BlockPos pos) {
        BlockState state = minecraft.level.getBlockState(pos);
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /**
     * Virtual target keyed by the player's UUID inside the dimension string, with zero
     * coordinates. Its label carries the player name, or "player" when the name is blank.
     */
    private static TargetBlock enderChestTarget(Minecraft minecraft) {
        String playerId = minecraft.player.getUUID().toString();
        String playerName = safe(minecraft.player.getName().getString(), "player");
        return new TargetBlock(
                "invsearch:ender_chest/" + playerId,
                0,
                0,
                0,
                System.currentTimeMillis(),
                "minecraft:ender_chest",
                "Ender Chest (" + playerName + ")"
        );
    }

    /**
     * Lower-cased registry key, used in rows and signatures.
     */
    private static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem())
                .toString()
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Multiplayer keys are "server:" plus the normalized address, and a blank address yields null.
     * Singleplayer keys come from the save folder and overworld seed. Without either server it
     * returns null.
     */
    static WorldScope worldScope(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null || minecraft.level == null) {
            return null;
        }

        ServerData server = minecraft.getCurrentServer();
        if (server != null) {
            if (server.ip == null || server.ip.isBlank()) {
                return null;
            }
            String address = normalizeServerAddress(server.ip);
            String name = safe(server.name, address);
            return new WorldScope("server:" + address, name);
        }

        MinecraftServer integrated = minecraft.getSingleplayerServer();
        if (integrated != null) {
            String name = safe(integrated.getWorldData().getLevelName(), "Singleplayer world");
            Path worldRoot = integrated.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            Path folderName = worldRoot.getFileName();
            String saveFolder = safe(folderName == null ? null : folderName.toString(), name);
            return new WorldScope(singleplayerWorldKey(saveFolder, integrated.overworld().getSeed()), name);
        }

        return null;
    }

    private static String safe(String value, String fallback) {
        // Null or blank values give the fallback, which is not trimmed; other values are trimmed.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * Lower-cases the address and removes a trailing ":25565", so an address written with or
     * without that suffix maps to one key.
     */
    private static String normalizeServerAddress(String value) {
        String address = safe(value, "unknown-server").toLowerCase(Locale.ROOT);
        if (address.endsWith(":25565")) {
            return address.substring(0, address.length() - 6);
        }
        return address;
    }

    /**
     * Each run of characters outside a-z, 0-9, '.', '_' and '-' becomes one '-'. For example "My
     * World!" gives "my-world-".
     */
    private static String slug(String value) {
        String slug = safe(value, "world")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._-]+", "-");
        return slug.isBlank() ? "world" : slug;
    }

    /**
     * The fingerprint is the first 12 hex digits of a name-based UUID of "folder\nseed", with
     * dashes removed. The folder is lower-cased first, so folder case does not change it, but a
     * different seed in the same folder does.
     */
    static String singleplayerWorldKey(String saveFolder, long seed) {
        String folder = safe(saveFolder, "world");
        String identity = folder.toLowerCase(Locale.ROOT) + "\n" + seed;
        String fingerprint = UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8))
                .toString()
                .replace("-", "")
                .substring(0, 12);
        return "singleplayer:" + slug(folder) + ":" + fingerprint;
    }

    /**
     * Sends nothing when indexed messages are disabled. The label is used when present, otherwise
     * the coordinates.
     */
    private void announceIndexed(Minecraft minecraft, TargetBlock target, int stacks) {
        if (!StorageIndexerClientSettings.indexedMessagesEnabled()) {
            return;
        }
        String location = target.label == null
                ? target.x + ", " + target.y + ", " + target.z
                : target.label;
        ClientUi.sendSystemMessage(
                minecraft,
                Component.literal("[InvSearch] Indexed ").withStyle(ChatFormatting.GREEN)
                        .append(Component.literal(stacks + " item stacks at " + location)
                                .withStyle(ChatFormatting.GRAY))
        );
    }

    /**
     * Uses the same setting as announceIndexed to decide whether to send the message.
     */
    private void announceRemoved(Minecraft minecraft, StorageRepository.ChestRecord chest) {
        if (!StorageIndexerClientSettings.indexedMessagesEnabled()) {
            return;
        }
        ClientUi.sendSystemMessage(
                minecraft,
                Component.literal("[InvSearch] Removed stale chest index at ").withStyle(ChatFormatting.YELLOW)
                        .append(Component.literal(chest.x + ", " + chest.y + ", " + chest.z)
                                .withStyle(ChatFormatting.GRAY))
        );
    }

    /**
     * Leaves invalidatedMenu and lastTarget untouched; callers clear them separately where needed.
     */
    private void resetOpenContainer() {
        activeContainerId = -1;
        activeMenu = null;
        activeTarget = null;
        activeObservedBlocks = List.of();
        lastIndexedKey = "";
    }

    /**
     * Virtual targets have no blocks to observe, so they get an empty list.
     */
    private static List<StorageRepository.ObservedBlockRecord> observedBlocks(Minecraft minecraft, TargetBlock target) {
        if (target == null || target.dimension.startsWith("invsearch:")) {
            return List.of();
        }
        return StorageContainerTargets.observedBlocks(minecraft, new BlockPos(target.x, target.y, target.z));
    }

    /**
     * seenAt is wall-clock milliseconds and feeds both TTL checks. containerType and label may be
     * null.
     */
    private record TargetBlock(
            String dimension,
            int x,
            int y,
            int z,
            long seenAt,
            String containerType,
            String label
    ) {
        /**
         * Leaves containerType and label null.
         */
        TargetBlock(String dimension, int x, int y, int z, long seenAt) {
            this(dimension, x, y, z, seenAt, null, null);
        }

        /**
         * Example: "minecraft:overworld:10,64,-3". This key starts indexedKey.
         */
        String key() {
            return dimension + ":" + x + "," + y + "," + z;
        }
    }

    /**
     * key identifies the world in the repository; name is the display text sent with it.
     */
    record WorldScope(String key, String name) {
    }
}
