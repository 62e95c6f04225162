/*
 * Keeps the storage index in memory as one State object that Gson reads from and writes to a JSON
 * file, and answers inventory, location, area and highlight queries from it. Every public member
 * runs under the repository monitor; mutators change State, then call changed(), which also bumps
 * dataRevision, or markDirty(), which only asks for a save. markDirty schedules one delayed task
 * on a single writer thread; that task serializes State under the monitor, then writes it outside
 * the monitor through a temp file, and sequence numbers keep an older text from replacing a newer
 * one. Highlight setters first call clearSelection, so one kind of selection is active at a time,
 * and the chest matchers share storedItemChests, slots and the distance check.
 */
package dev.nick.invsearch.storage;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The storage index: chests and their slots per world, areas, assignments, terrain and settings,
 * kept in one JSON file, plus the session's world, player and highlight state, which is never
 * saved. Every member locks the repository, and lists and chest records handed out are copies.
 * Changes are written by a background thread a short while after they happen, and once more by
 * flushAndShutdown.
 */
final class StorageRepository {
    /**
     * Gson maps the State, Settings and record field names straight to JSON keys, so renaming any
     * of those fields changes the file format and makes existing files lose that value on load.
     */
    private static final Gson GSON = new Gson();
    /**
     * Changes that arrive while a save is already pending ride along with it: changes at 0 s and
     * 1.5 s produce one write at about 2 s.
     */
    private static final long SAVE_DELAY_SECONDS = 2L;
    /**
     * The list order is the cycle order used by cycleStorageGuiScaleMode: auto, normal, compact,
     * small, then back to auto.
     */
    private static final List<String> SCALE_MODES = List.of("auto", "normal", "compact", "small");
    private static final String ENCHANTED_BOOK = "minecraft:enchanted_book";
    /**
     * A report of one of these ids at a chest's own position marks that chest as gone in
     * applyChestMemoryReport.
     */
    private static final Set<String> AIR_BLOCKS = Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air");

    private final Path dataFile;
    private final State state;
    /**
     * A single thread, so background saves never run at the same time as each other; only
     * flushAndShutdown can overlap one of them.
     */
    private final ScheduledThreadPoolExecutor writer;
    /**
     * Serializes the actual file writes, separately from the repository monitor, so the client
     * thread is not blocked by a background write except during flushAndShutdown.
     */
    private final Object fileLock = new Object();
    /**
     * Only chest data, hidden flags, excluded container types and clearing call changed(); area,
     * assignment, terrain, world-name and most settings edits leave this number unchanged.
     */
    private long revision;
    /**
     * True while State holds changes that no write has taken yet; cleared when a text is taken for
     * writing and set again when that write fails.
     */
    private boolean dirty;
    /**
     * Keeps at most one saveInBackground task queued; reset by the task itself when it starts.
     */
    private boolean saveScheduled;
    /**
     * Once set, markDirty still marks changes dirty but no longer schedules any write.
     */
    private boolean shutdown;
    /**
     * Raised under the repository monitor each time a JSON text is taken, so a larger number
     * always belongs to a later snapshot of State.
     */
    private long saveSequence;
    // Guarded by fileLock.
    private long writtenSequence;
    /**
     * Written under fileLock by whichever thread saved and read by metrics under the repository
     * monitor; volatile makes the latest value visible across those threads.
     */
    private volatile String lastSavedAt;

    // Session state.
    private String currentWorldKey;
    private String currentWorldName;
    private PlayerPositionRecord currentPosition;
    /**
     * Replaced as a whole on every update and never changed in place, which is why an immutable
     * map works as the starting value.
     */
    private Map<String, Integer> inventoryCounts = Map.of();
    private String highlightQuery = "";
    private Set<String> highlightItemIds = Set.of();
    /**
     * Null when no single-variant highlight is active.
     */
    private HighlightVariant highlightVariant;
    /**
     * Kept together with materialRows so that setCurrentPlayerInventoryCounts can recompute which
     * needed items are still missing.
     */
    private boolean materialsEnabled;
    private List<StrutrAapeMaterialsClient.MaterialRow> materialRows = List.of();
    private LocatedChestTarget locatedChest;
    /**
     * 0 means no distance limit for the highlight matchers, through within().
     */
    private int highlightMaxDistance;

    private StorageRepository(Path dataFile, State state) {
        this.dataFile = dataFile;
        this.state = state;
        this.writer = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "InvSearch storage writer");
            // A daemon thread does not keep the JVM alive, so a save still waiting when the game
            // exits only reaches disk through flushAndShutdown.
            thread.setDaemon(true);
            return thread;
        });
        // After writer.shutdown(), queued delayed saves are dropped instead of run;
        // flushAndShutdown writes the whole State itself instead.
        this.writer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    /**
     * A missing file gives an empty index with default settings. A folder that cannot be made, or
     * a file that cannot be read or parsed, throws: the mod then runs without an index ("Storage
     * index is not ready yet.").
     */
    static StorageRepository load(Path dataFile) throws IOException {
        State state = null;
        // The absolute path is used so a bare file name still has a parent folder to create.
        Files.createDirectories(dataFile.toAbsolutePath().getParent());
        if (Files.exists(dataFile)) {
            // Gson gives null for an empty file, which then falls back to a fresh State just like
            // a missing file.
            state = GSON.fromJson(Files.readString(dataFile, StandardCharsets.UTF_8), State.class);
        }
        // complete() replaces the null maps and lists that an older or partial file leaves behind,
        // so the rest of the class can use State fields without null checks.
        return new StorageRepository(dataFile, state == null ? new State() : state.complete());
    }

    /**
     * Stops the background writer and writes the whole index now. Safe to call more than once.
     */
    synchronized void flushAndShutdown() {
        shutdown = true;
        writer.shutdown();
        // Cleared before writing so a failed write can set it back and metrics reports the unsaved
        // changes.
        dirty = false;
        try {
            // The sequence is raised here too, so this full text outranks any text a background
            // save took earlier; if that older write reaches fileLock later, write skips it. This
            // thread holds the monitor and then fileLock, while the writer thread never takes the
            // monitor while holding fileLock, so the two locks are never waited on in opposite
            // orders.
            write(GSON.toJson(state), ++saveSequence);
        } catch (IOException error) {
            dirty = true;
            System.err.println("[InvSearch] Could not save storage index to " + dataFile + ": " + error.getMessage());
        }
    }

    /**
     * Callers can compare this number between calls to see whether chest contents, hidden flags or
     * excluded container types changed since they last read.
     */
    synchronized long dataRevision() {
        return revision;
    }

    /**
     * Used for changes that alter what inventory and highlight queries return, so both the
     * revision and the save request move together.
     */
    private void changed() {
        revision++;
        markDirty();
    }

    /**
     * Only the first change after a save schedules a task; later changes only set dirty, and the
     * task then saves all of them in one text.
     */
    private void markDirty() {
        dirty = true;
        if (!saveScheduled && !shutdown) {
            saveScheduled = true;
            writer.schedule(this::saveInBackground, SAVE_DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    private void saveInBackground() {
        String json;
        long sequence;
        synchronized (this) {
            // Reset before the write starts, so a change made during a slow write schedules its
            // own follow-up save instead of being left unsaved.
            saveScheduled = false;
            if (!dirty) {
                // flushAndShutdown may already have written everything this task was scheduled
                // for.
                return;
            }
            dirty = false;
            // Serializing under the monitor gives a consistent snapshot; mutators cannot change
            // State halfway through toJson.
            json = GSON.toJson(state);
            sequence = ++saveSequence;
        }
        // The file is written outside the repository lock, so the client thread is not held up.
        try {
            write(json, sequence);
        } catch (IOException error) {
            System.err.println("[InvSearch] Could not save storage index to " + dataFile + ": " + error.getMessage());
            synchronized (this) {
                // The change stays marked dirty, and the next markDirty call schedules another
                // attempt.
                dirty = true;
            }
        }
    }

    private void write(String json, long sequence) throws IOException {
        synchronized (fileLock) {
            // A newer text may already be on disk when two saves overlap.
            if (sequence < writtenSequence) {
                return;
            }
            Path parent = dataFile.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // The temp file sits next to the data file, so the move stays inside one folder and
            // the data file is swapped in one step where the file system allows an atomic move.
            Path temp = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");
            Files.writeString(temp, json, StandardCharsets.UTF_8);
            try {
                Files.move(temp, dataFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Without atomic move support the file is still replaced in one move call, just
                // without the atomic guarantee.
                Files.move(temp, dataFile, StandardCopyOption.REPLACE_EXISTING);
            }
            writtenSequence = sequence;
            lastSavedAt = Instant.now().toString();
        }
    }

    synchronized void setCurrentWorld(String worldKey, String worldName) {
        currentWorldKey = worldKey;
        currentWorldName = worldName;
        // The name is also stored in State, so it survives restarts while the session fields do
        // not.
        rememberWorld(worldKey, worldName);
    }

    /**
     * Also forgets the player position and inventory counts, which belong to the world.
     */
    synchronized void clearCurrentWorld() {
        // The highlight selection is left as it is; only world-bound session data is dropped.
        currentWorldKey = null;
        currentWorldName = null;
        currentPosition = null;
        inventoryCounts = Map.of();
    }

    synchronized WorldRecord currentWorld() {
        return currentWorldKey == null ? null : new WorldRecord(currentWorldKey, currentWorldName);
    }

    /**
     * distance() compares world_key and dimension with the chest's fields by exact string
     * equality, so they must use the same form the chest snapshots use.
     */
    synchronized void setCurrentPlayerPosition(String worldKey, String worldName, String dimension, double x, double y, double z) {
        PlayerPositionRecord position = new PlayerPositionRecord();
        position.world_key = worldKey;
        position.world_name = worldName;
        position.dimension = dimension;
        position.x = x;
        position.y = y;
        position.z = z;
        currentPosition = position;
    }

    /**
     * Each update makes a new record, so a record handed out never changes.
     */
    synchronized PlayerPositionRecord currentPlayerPosition() {
        return currentPosition;
    }

    /**
     * Keys are lowercase item ids. An active materials highlight re-derives its item ids, since
     * those leave out what the inventory already covers.
     */
    synchronized void setCurrentPlayerInventoryCounts(Map<String, Integer> counts) {
        // Entries with a null key or count are dropped; keys are stored as given, so they only
        // match MaterialRequirements ids when they already are trimmed lower-case ids.
        Map<String, Integer> copy = new HashMap<>();
        if (counts != null) {
            counts.forEach((itemId, count) -> {
                if (itemId != null && count != null) {
                    copy.put(itemId, count);
                }
            });
        }
        inventoryCounts = copy;
        if (materialsEnabled) {
            // For example, with stone needed 64, having 70 after this update drops stone from the
            // highlight, while having 20 keeps it.
            highlightItemIds = idSet(highlightMaterialItemIds(materialRows));
        }
    }

    synchronized Map<String, Integer> currentPlayerInventoryCounts() {
        return new LinkedHashMap<>(inventoryCounts);
    }

    private void rememberWorld(String worldKey, String worldName) {
        if (worldKey == null || worldKey.isBlank()) {
            return;
        }
        // A blank name keeps the stored name, and a world seen for the first time without a name
        // is stored under its key as its name.
        String name = worldName == null || worldName.isBlank() ? state.worlds.getOrDefault(worldKey, worldKey) : worldName;
        // Only a real change asks for a save, so rejoining the same world with the same name
        // writes nothing.
        if (!name.equals(state.worlds.get(worldKey))) {
            state.worlds.put(worldKey, name);
            markDirty();
        }
    }

    /**
     * Creates or replaces the chest at the snapshot's world, dimension and position together with
     * all its slots. The hidden flag survives, and so do the observed blocks when the snapshot
     * has none.
     */
    synchronized Object upsertChestSnapshot(JsonObject snapshot) {
        String worldKey = worldKey(snapshot);
        JsonObject position = object(snapshot, "chest");
        if (worldKey == null || position == null) {
            throw new IllegalArgumentException("A chest snapshot needs world.key and chest.");
        }
        String dimension = string(position, "dimension");
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("chest.dimension is required.");
        }
        int x = requiredInt(position, "x");
        int y = requiredInt(position, "y");
        int z = requiredInt(position, "z");
        // The id depends only on world, dimension and position, so a new snapshot of the same
        // block replaces the old record instead of adding one.
        String id = chestId(worldKey, dimension, x, y, z);
        ChestRecord previous = state.chests.get(id);

        ChestRecord chest = new ChestRecord();
        chest.id = id;
        chest.world_key = worldKey;
        String worldName = worldName(snapshot);
        // An absent or blank snapshot name falls back to the stored world name, then to the key.
        chest.world_name = worldName == null ? state.worlds.getOrDefault(worldKey, worldKey) : worldName;
        chest.dimension = dimension;
        chest.x = x;
        chest.y = y;
        chest.z = z;
        String containerType = StorageSearchText.normalize(string(snapshot, "containerType"));
        chest.container_type = containerType.isBlank() ? "minecraft:chest" : containerType;
        String scannedAt = string(snapshot, "scannedAt");
        chest.scanned_at = scannedAt == null ? Instant.now().toString() : scannedAt;
        chest.scanned_by = string(snapshot, "scannedBy");
        chest.inventory_source = string(snapshot, "inventorySource");
        // Rescanning a hidden chest keeps it hidden, so hidden chests do not come back into
        // results on their own.
        chest.hidden = previous != null && previous.hidden;
        JsonArray observed = array(snapshot, "observedBlocks");
        // A missing observedBlocks array keeps the previous blocks, while an empty array replaces
        // them with an empty list. Bad entries throw here, before anything in State has changed.
        chest.observed_blocks = observed != null ? observedBlocks(observed) : previous == null ? null : previous.observed_blocks;

        List<ChestSlotRecord> slots = new ArrayList<>();
        JsonArray rows = array(snapshot, "slots");
        if (rows != null) {
            for (JsonElement row : rows) {
                // Entries that are not objects, or that slotRecord rejects, are skipped without
                // failing the snapshot.
                ChestSlotRecord slot = row != null && row.isJsonObject() ? slotRecord(row.getAsJsonObject()) : null;
                if (slot != null) {
                    slots.add(slot);
                    // item_count adds up every row, nested shulker contents included, while
                    // slot_count counts only rows without a parent slot: rows 0 (stone x64) and
                    // 3>0 (dirt x32) give slot_count 1 and item_count 96.
                    chest.item_count += slot.count;
                    if (slot.parent_slot_index == null) {
                        chest.slot_count++;
                    }
                }
            }
        }
        state.chests.put(id, chest);
        // The slot list is replaced as a whole, so items missing from the new snapshot disappear
        // from every query.
        state.slots.put(id, slots);
        rememberWorld(worldKey, chest.world_name);
        // The revision is raised before the result is built, so dataRevision in the result already
        // includes this snapshot.
        changed();

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ok", true);
        result.put("chestId", id);
        result.put("slots", slots.size());
        result.put("dataRevision", revision);
        return result;
    }

    synchronized void removeChest(JsonObject body) {
        String worldKey = worldKey(body);
        JsonObject position = object(body, "chest");
        if (worldKey == null || position == null) {
            throw new IllegalArgumentException("A chest removal needs world.key and chest.");
        }
        // The dimension is passed as found; the id is derived the same way as in
        // upsertChestSnapshot, so removal only hits a record when world key and dimension strings
        // match exactly.
        removeChest(worldKey, string(position, "dimension"), requiredInt(position, "x"), requiredInt(position, "y"), requiredInt(position, "z"));
    }

    /**
     * Returns whether a chest (visible or hidden) was stored at that position.
     */
    synchronized boolean removeChest(String worldKey, String dimension, int x, int y, int z) {
        String id = chestId(worldKey, dimension, x, y, z);
        if (state.chests.remove(id) == null) {
            return false;
        }
        // Slots are stored apart from the chest under the same id, so they must be removed
        // alongside it.
        state.slots.remove(id);
        changed();
        return true;
    }

    /**
     * Every chest of the world that is not hidden, whatever its container type.
     */
    synchronized List<ChestRecord> chests(String worldKey) {
        // Unlike storedItemChests, excluded container types are kept here, and each record is a
        // copy.
        List<ChestRecord> chests = new ArrayList<>();
        for (ChestRecord chest : state.chests.values()) {
            if (!chest.hidden && Objects.equals(chest.world_key, worldKey)) {
                chests.add(chest.copy());
            }
        }
        return chests;
    }

    synchronized List<ChestSlotRecord> slotsForChest(String chestId) {
        // The list is new; the slot records inside it are the stored objects.
        return new ArrayList<>(slots(chestId));
    }

    /**
     * One row per item id, all variants together. A null world means the current world.
     */
    synchronized List<InventoryRow> globalInventory(String worldKey) {
        // Container types excluded in the settings and hidden chests do not count.
        return inventoryRows(storedItemChests(worldKey == null ? currentWorldKey : worldKey), false);
    }

    /**
     * One row per item id and variant; nbt_hash holds the variant signature ("" for a plain item).
     */
    synchronized List<InventoryRow> globalInventoryVariants(String worldKey) {
        return globalInventoryVariants(worldKey, 0);
    }

    /**
     * Like globalInventoryVariants(worldKey), counting only chests within the distance when it is
     * above 0. Chests at an unknown distance are then left out.
     */
    synchronized List<InventoryRow> globalInventoryVariants(String worldKey, int maxDistanceBlocks) {
        List<ChestRecord> chests = storedItemChests(worldKey == null ? currentWorldKey : worldKey);
        if (maxDistanceBlocks > 0) {
            // storedItemChests returns a fresh list, so this filter leaves the stored chest map
            // untouched.
            chests.removeIf(chest -> !within(distance(chest), maxDistanceBlocks));
        }
        return inventoryRows(chests, true);
    }

    /**
     * One row per chest holding the item. A null variant matches every variant, "" only the plain
     * one. Rows are ordered by distance, unknown distances last.
     */
    synchronized List<ItemLocationRow> locationsForItemVariant(String worldKey, String itemId, String variantSignature) {
        String item = StorageSearchText.normalize(itemId);
        String variant = variantSignature == null ? null : StorageSearchText.normalize(variantSignature);
        List<ItemLocationRow> rows = new ArrayList<>();
        // Unlike globalInventory, a null world is not replaced by the current one and yields no
        // rows.
        for (ChestRecord chest : storedItemChests(worldKey)) {
            ItemLocationRow row = null;
            for (ChestSlotRecord slot : slots(chest.id)) {
                // With a null variant only the item id is compared; otherwise the slot's variant
                // signature must equal the normalized one exactly.
                if (!slot.item_id.equals(item) || (variant != null && !variant.equals(slot.variant_signature))) {
                    continue;
                }
                if (row == null) {
                    row = new ItemLocationRow();
                    row.chest_id = chest.id;
                    row.world_key = chest.world_key;
                    row.world_name = chest.world_name;
                    row.dimension = chest.dimension;
                    row.x = chest.x;
                    row.y = chest.y;
                    row.z = chest.z;
                    row.container_type = chest.container_type;
                    row.distance_blocks = distance(chest);
                    row.item_id = item;
                    // The row carries the requested signature, so it is null when all variants
                    // were asked for.
                    row.variant_signature = variant;
                    rows.add(row);
                }
                row.total_count += slot.count;
                row.slot_paths.add(slot.slot_path);
                row.slot_details.add(slot);
            }
        }
        // Unknown distances sort as Double.MAX_VALUE, which puts them last; List.sort is stable,
        // so chests at equal distance keep their stored order.
        rows.sort(Comparator.comparingDouble(row -> row.distance_blocks == null ? Double.MAX_VALUE : row.distance_blocks));
        return rows;
    }

    /**
     * Distance in blocks from the player to the chest's block centre, or null when the player
     * position is unknown or the chest is in another world or dimension.
     */
    synchronized Double distanceToChest(ChestRecord chest) {
        return chest == null ? null : distance(chest);
    }

    private Double distance(ChestRecord chest) {
        PlayerPositionRecord player = currentPosition;
        if (player == null || !Objects.equals(player.world_key, chest.world_key)
                || chest.dimension == null || !chest.dimension.equals(player.dimension)) {
            return null;
        }
        // Chest coordinates are block corners, so 0.5 is added to reach the centre: a chest at
        // (10, 64, -3) and a player at (10.5, 65.5, -2.5) give dx 0, dy -1, dz 0 and a distance of
        // 1.0.
        double dx = chest.x + 0.5D - player.x;
        double dy = chest.y + 0.5D - player.y;
        double dz = chest.z + 0.5D - player.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static boolean within(Double distance, int maxDistanceBlocks) {
        // A limit of 0 or less passes everything; with a limit set, an unknown distance fails, so
        // chests in other dimensions are left out.
        return maxDistanceBlocks <= 0 || (distance != null && distance <= maxDistanceBlocks);
    }

    private List<ChestSlotRecord> slots(String chestId) {
        // A chest without a slot list gets an immutable empty list, which callers here only read.
        return state.slots.getOrDefault(chestId, List.of());
    }

    /**
     * Chests that count for Stored Items, locations and highlights: not hidden and not of an
     * excluded container type. Returns the stored records in a new list.
     */
    private List<ChestRecord> storedItemChests(String worldKey) {
        List<ChestRecord> chests = new ArrayList<>();
        // Excluded types are compared to container_type as exact strings.
        Set<String> excluded = new HashSet<>(state.settings.stored_items_excluded_container_types);
        for (ChestRecord chest : state.chests.values()) {
            if (!chest.hidden && worldKey != null && worldKey.equals(chest.world_key) && !excluded.contains(chest.container_type)) {
                // The stored records themselves are added, not copies, so callers in this class
                // must not change them.
                chests.add(chest);
            }
        }
        return chests;
    }

    private List<InventoryRow> inventoryRows(Collection<ChestRecord> chests, boolean variants) {
        Map<String, InventoryRow> rows = new LinkedHashMap<>();
        // Tracks which chests were already counted for each row key, so a chest holding the item
        // in several slots adds 1 to chest_count only once.
        Map<String, Set<String>> chestIds = new HashMap<>();
        for (ChestRecord chest : chests) {
            for (ChestSlotRecord slot : slots(chest.id)) {
                // In variant mode the key joins item id and signature with "|", so the same item
                // with different enchantments makes separate rows.
                String key = variants ? slot.item_id + "|" + slot.variant_signature : slot.item_id;
                // The first slot of a row gives its display fields.
                InventoryRow row = rows.computeIfAbsent(key, ignored -> inventoryRow(slot, variants));
                row.total_count += slot.count;
                if (chestIds.computeIfAbsent(key, ignored -> new HashSet<>()).add(chest.id)) {
                    row.chest_count++;
                    // Chest A holding stone in slots 0 and 5 (64 each) and chest B holding 10 give
                    // total 138, chest_count 2, and one count per dimension of those chests.
                    row.dimension_chest_counts.merge(chest.dimension, 1, Integer::sum);
                }
            }
        }
        List<InventoryRow> list = new ArrayList<>(rows.values());
        // Sorted by item id, then by nbt_hash, which is "" for every row in non-variant mode, so
        // there the order is by item id alone.
        list.sort(Comparator.comparing((InventoryRow row) -> row.item_id).thenComparing(row -> row.nbt_hash));
        return list;
    }

    private static InventoryRow inventoryRow(ChestSlotRecord slot, boolean variants) {
        InventoryRow row = new InventoryRow();
        row.item_id = slot.item_id;
        // The row's nbt_hash field carries the variant signature, not the slot's nbt_hash.
        row.nbt_hash = variants ? slot.variant_signature : "";
        row.display_name = slot.display_name;
        row.nbt_data = slot.nbt_data;
        row.nbt_search = slot.nbt_search;
        row.item_components = slot.item_components;
        row.potion_id = slot.potion_id;
        row.potion_color = slot.potion_color;
        // The enchantment list is new, but its EnchantmentRecord objects are the slot's own.
        row.enchantments = new ArrayList<>(slot.enchantments);
        return row;
    }

    private static List<ObservedBlockRecord> observedBlocks(JsonArray blocks) {
        List<ObservedBlockRecord> observed = new ArrayList<>();
        for (JsonElement element : blocks) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject block = element.getAsJsonObject();
            ObservedBlockRecord record = new ObservedBlockRecord();
            // requiredInt throws for a block without coordinates, which aborts the whole snapshot.
            record.x = requiredInt(block, "x");
            record.y = requiredInt(block, "y");
            record.z = requiredInt(block, "z");
            record.block_id = string(block, "blockId");
            record.chest_type = string(block, "chestType");
            record.chest_facing = string(block, "chestFacing");
            observed.add(record);
        }
        return observed;
    }

    /**
     * Rows without an item id or with no items are skipped. Missing potion and name fields are
     * filled through the same helpers the live search uses.
     */
    private static ChestSlotRecord slotRecord(JsonObject row) {
        String itemId = StorageSearchText.normalize(string(row, "itemId"));
        Integer count = integer(row, "count");
        if (itemId.isBlank() || count == null || count <= 0) {
            return null;
        }
        ChestSlotRecord slot = new ChestSlotRecord();
        Integer slotIndex = integer(row, "slotIndex");
        // A missing slot index becomes 0.
        slot.slot_index = slotIndex == null ? 0 : slotIndex;
        slot.item_id = itemId;
        slot.count = count;
        String nbtHash = string(row, "nbtHash");
        // An absent hash is stored as "" so the variant signature is always built from a non-null
        // value.
        slot.nbt_hash = nbtHash == null ? "" : nbtHash;
        slot.custom_variant = string(row, "customVariant");
        slot.item_components = string(row, "itemComponents");
        slot.nbt_data = string(row, "nbtData");
        slot.nbt_search = string(row, "nbtSearch");
        slot.potion_id = StorageSearchText.resolveStoredPotionId(itemId, string(row, "potionId"), slot.nbt_search);
        Integer potionColor = integer(row, "potionColor");
        // A colour in the row is kept; otherwise it is looked up only when a potion id is present.
        slot.potion_color = potionColor != null || slot.potion_id.isBlank()
                ? potionColor
                : StorageSearchText.resolveStoredPotionColor(slot.potion_id, null);
        String displayName = string(row, "displayName");
        // A given non-blank name is kept, and so is the raw value when there is no potion; only
        // potions with no name get one looked up.
        slot.display_name = displayName != null && !displayName.isBlank() || slot.potion_id.isBlank()
                ? displayName
                : StorageSearchText.resolveStoredDisplayName(itemId, displayName, slot.potion_id);
        JsonArray enchantments = array(row, "enchantments");
        if (enchantments != null) {
            for (JsonElement element : enchantments) {
                if (element != null && element.isJsonObject()) {
                    JsonObject enchantment = element.getAsJsonObject();
                    EnchantmentRecord record = new EnchantmentRecord();
                    record.id = StorageSearchText.normalize(string(enchantment, "id"));
                    record.name = string(enchantment, "name");
                    record.label = string(enchantment, "label");
                    Integer level = integer(enchantment, "level");
                    // A missing level is stored as 0 and appears as ":0" in the variant signature.
                    record.level = level == null ? 0 : level;
                    slot.enchantments.add(record);
                }
            }
        }
        slot.parent_slot_index = integer(row, "parentSlotIndex");
        slot.nested_slot_index = integer(row, "nestedSlotIndex");
        String slotPath = string(row, "slotPath");
        if (slotPath == null || slotPath.isBlank()) {
            // Parent slot 3 with nested slot 7 gives "3>7"; a top-level row at slot 12 gives "12".
            slotPath = slot.parent_slot_index != null && slot.nested_slot_index != null
                    ? slot.parent_slot_index + ">" + slot.nested_slot_index
                    : Integer.toString(slot.slot_index);
        }
        slot.slot_path = slotPath;
        slot.container_item_id = string(row, "containerItemId");
        slot.container_nbt_hash = string(row, "containerNbtHash");
        List<String> enchantmentParts = new ArrayList<>();
        for (EnchantmentRecord enchantment : slot.enchantments) {
            // Each enchantment contributes "id:level" in the order the row lists them, so the same
            // enchantments listed in another order give a different signature.
            enchantmentParts.add(enchantment.id + ":" + enchantment.level);
        }
        slot.variant_signature = StorageSearchText.storedVariantSignature(
                itemId, slot.nbt_hash, String.join(",", enchantmentParts), slot.potion_id, slot.custom_variant);
        return slot;
    }

    /**
     * The world's remembered containers with their observed blocks, optionally only those inside
     * one area.
     */
    synchronized Object chestMemory(String worldKey, String areaId) {
        // With an area id, chestsForArea also filters by the area's world and dimension and
        // returns nothing for an unknown area.
        List<ChestRecord> containers = areaId == null ? chests(worldKey) : chestsForArea(worldKey, areaId);
        Map<String, Object> memory = new LinkedHashMap<>();
        memory.put("worldKey", worldKey);
        if (areaId != null) {
            memory.put("areaId", areaId);
        }
        memory.put("containers", containers);
        return memory;
    }

    /**
     * A report of actual blocks: {worldKey, dimension?, blocks: [{x, y, z, blockId, chestType?,
     * chestFacing?, dimension?}]}. A chest is dropped when the block at its position is air or
     * another block than its container type, or when a reported block differs from one of its
     * observed blocks, by the same rules as StorageKnownChestValidator.
     */
    synchronized void applyChestMemoryReport(JsonObject body) {
        String worldKey = worldKey(body);
        JsonArray blocks = array(body, "blocks");
        if (blocks == null) {
            // Either array name is accepted; "blocks" wins when both are present.
            blocks = array(body, "observedBlocks");
        }
        if (worldKey == null || blocks == null) {
            throw new IllegalArgumentException("A chest memory report needs worldKey and blocks.");
        }
        String defaultDimension = string(body, "dimension");
        Map<String, JsonObject> reported = new HashMap<>();
        for (JsonElement element : blocks) {
            if (element != null && element.isJsonObject()) {
                JsonObject block = element.getAsJsonObject();
                String dimension = string(block, "dimension");
                // A block without its own dimension takes the report's top-level one, and a later
                // block at the same position replaces an earlier one.
                reported.put(positionKey(dimension == null ? defaultDimension : dimension,
                        requiredInt(block, "x"), requiredInt(block, "y"), requiredInt(block, "z")), block);
            }
        }
        List<String> stale = new ArrayList<>();
        for (ChestRecord chest : state.chests.values()) {
            // Only chests of the reported world are checked, and chests whose dimension starts
            // with "invsearch:" are never removed by a report.
            if (!worldKey.equals(chest.world_key) || chest.dimension == null || chest.dimension.startsWith("invsearch:")) {
                continue;
            }
            JsonObject own = reported.get(positionKey(chest.dimension, chest.x, chest.y, chest.z));
            String ownBlock = own == null ? null : string(own, "blockId");
            // A reported block at the chest's own position marks the chest gone when it has no id,
            // is air, or differs from the stored container type: a minecraft:chest record reported
            // as minecraft:barrel is dropped. Positions the report does not cover prove nothing.
            boolean gone = own != null && (ownBlock == null || AIR_BLOCKS.contains(ownBlock)
                    || (chest.container_type != null && !chest.container_type.isBlank() && !chest.container_type.equals(ownBlock)));
            if (!gone && chest.observed_blocks != null) {
                for (ObservedBlockRecord observed : chest.observed_blocks) {
                    if (observed == null || observed.block_id == null || observed.block_id.isBlank()) {
                        continue;
                    }
                    // Only observed blocks that the report covers are compared; the first mismatch
                    // is enough to drop the chest.
                    JsonObject block = reported.get(positionKey(chest.dimension, observed.x, observed.y, observed.z));
                    if (block != null && !StorageContainerObservation.matches(observed,
                            string(block, "blockId"), string(block, "chestType"), string(block, "chestFacing"))) {
                        gone = true;
                        break;
                    }
                }
            }
            if (gone) {
                stale.add(chest.id);
            }
        }
        // Removal happens after the loop because removing from state.chests while iterating its
        // values would break the iteration.
        for (String id : stale) {
            state.chests.remove(id);
            state.slots.remove(id);
        }
        // The revision only moves when at least one chest was dropped.
        if (!stale.isEmpty()) {
            changed();
        }
    }

    private static String positionKey(String dimension, int x, int y, int z) {
        // The same dimension-and-coordinates key is built for reported blocks and for chest and
        // observed-block positions, so lookups match exactly.
        return dimension + "|" + x + "|" + y + "|" + z;
    }

    /**
     * Returns true only when the container was not hidden before. A container that was never
     * indexed gets a hidden record without slots.
     */
    synchronized boolean hideContainer(String worldKey, String worldName, String dimension, int x, int y, int z, String containerType) {
        String id = chestId(worldKey, dimension, x, y, z);
        ChestRecord chest = state.chests.get(id);
        if (chest != null && chest.hidden) {
            return false;
        }
        if (chest == null) {
            // The new record has no scan time or source and an empty slot list, so it contributes
            // nothing to Stored Items while it exists.
            chest = new ChestRecord();
            chest.id = id;
            chest.world_key = worldKey;
            chest.world_name = worldName;
            chest.dimension = dimension;
            chest.x = x;
            chest.y = y;
            chest.z = z;
            chest.container_type = containerType;
            state.chests.put(id, chest);
            state.slots.put(id, new ArrayList<>());
        }
        chest.hidden = true;
        // Called even when worldName is null, in which case an existing world name is kept.
        rememberWorld(worldKey, worldName);
        changed();
        return true;
    }

    synchronized boolean setChestHidden(String chestId, boolean hidden) {
        ChestRecord chest = state.chests.get(chestId);
        // Returns false for an unknown id or when the flag already has the requested value, and
        // nothing is saved then.
        if (chest == null || chest.hidden == hidden) {
            return false;
        }
        // Slots are kept while hidden, so showing the chest again restores its items in every
        // query.
        chest.hidden = hidden;
        changed();
        return true;
    }

    synchronized List<ChestRecord> hiddenChests(String worldKey) {
        List<ChestRecord> chests = new ArrayList<>();
        for (ChestRecord chest : state.chests.values()) {
            // Hidden records are copied, like in chests().
            if (chest.hidden && Objects.equals(chest.world_key, worldKey)) {
                chests.add(chest.copy());
            }
        }
        return chests;
    }

    synchronized Object areas(String worldKey) {
        List<AreaRecord> areas = new ArrayList<>();
        for (AreaRecord area : state.areas.values()) {
            // The returned list is new; the AreaRecord objects in it are the stored ones.
            if (Objects.equals(area.world_key, worldKey)) {
                areas.add(area);
            }
        }
        return areas;
    }

    /**
     * An area is a box of blocks: {worldKey, dimension, name?, minX, minY, minZ, maxX, maxY, maxZ}
     * (snake_case accepted). Corners may come in any order.
     */
    synchronized Object createArea(JsonObject body) {
        String worldKey = worldKey(body);
        String dimension = string(body, "dimension");
        if (worldKey == null || dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("An area needs worldKey and dimension.");
        }
        // Each corner accepts the camelCase name first, then the snake_case one; a missing value
        // throws naming the camelCase key.
        int minX = requiredInt(body, "minX", "min_x");
        int minY = requiredInt(body, "minY", "min_y");
        int minZ = requiredInt(body, "minZ", "min_z");
        int maxX = requiredInt(body, "maxX", "max_x");
        int maxY = requiredInt(body, "maxY", "max_y");
        int maxZ = requiredInt(body, "maxZ", "max_z");
        AreaRecord area = new AreaRecord();
        // A random UUID without hyphens gives a 32-character hex id.
        area.id = UUID.randomUUID().toString().replace("-", "");
        area.world_key = worldKey;
        area.dimension = dimension;
        String name = string(body, "name");
        area.name = name == null || name.isBlank() ? "Area" : name.trim();
        // Corners are sorted per axis: minX 10 with maxX -5 is stored as min_x -5 and max_x 10.
        area.min_x = Math.min(minX, maxX);
        area.min_y = Math.min(minY, maxY);
        area.min_z = Math.min(minZ, maxZ);
        area.max_x = Math.max(minX, maxX);
        area.max_y = Math.max(minY, maxY);
        area.max_z = Math.max(minZ, maxZ);
        area.created_at = Instant.now().toString();
        state.areas.put(area.id, area);
        // Areas do not affect inventory data, so only a save is requested and dataRevision stays
        // the same.
        markDirty();
        return area;
    }

    synchronized void deleteArea(String areaId) {
        if (state.areas.remove(areaId) != null) {
            markDirty();
        }
    }

    synchronized List<ChestRecord> chestsForArea(String worldKey, String areaId) {
        AreaRecord area = state.areas.get(areaId);
        List<ChestRecord> chests = new ArrayList<>();
        if (area != null && Objects.equals(area.world_key, worldKey)) {
            for (ChestRecord chest : state.chests.values()) {
                // Hidden chests are left out, but excluded container types are not, unlike
                // inventoryForArea.
                if (!chest.hidden && Objects.equals(chest.world_key, worldKey) && area.contains(chest)) {
                    chests.add(chest.copy());
                }
            }
        }
        return chests;
    }

    synchronized List<InventoryRow> inventoryForArea(String worldKey, String areaId) {
        AreaRecord area = state.areas.get(areaId);
        if (area == null || !Objects.equals(area.world_key, worldKey)) {
            return new ArrayList<>();
        }
        // The area's world must match, and its bounds and dimension then filter the Stored Items
        // chests.
        List<ChestRecord> chests = storedItemChests(worldKey);
        chests.removeIf(chest -> !area.contains(chest));
        return inventoryRows(chests, false);
    }

    synchronized Object assignments() {
        List<JsonObject> assignments = new ArrayList<>();
        for (JsonObject assignment : state.assignments.values()) {
            // Deep copies, so callers cannot change the stored JSON through the returned objects.
            assignments.add(assignment.deepCopy());
        }
        return assignments;
    }

    /**
     * Stores the body as given, with "chestPos" and "updatedAt" added, under the position key.
     */
    synchronized Object upsertAssignment(String chestPos, JsonObject body) {
        if (chestPos == null || chestPos.isBlank()) {
            throw new IllegalArgumentException("chestPos is required.");
        }
        // The body is copied first, so later changes to it by the caller do not reach the stored
        // assignment.
        JsonObject assignment = body == null ? new JsonObject() : body.deepCopy();
        assignment.addProperty("chestPos", chestPos);
        assignment.addProperty("updatedAt", Instant.now().toString());
        // A second call for the same chestPos replaces the whole assignment rather than merging
        // fields.
        state.assignments.put(chestPos, assignment);
        markDirty();
        return assignment.deepCopy();
    }

    synchronized void deleteAssignment(String chestPos) {
        if (state.assignments.remove(chestPos) != null) {
            markDirty();
        }
    }

    /**
     * Chunks stored by upsertTerrain, filtered by the query's worldKey and dimension when given:
     * {"chunks": [...]}.
     */
    synchronized Object terrain(Map<String, String> query) {
        // A missing or blank filter value means that filter is not applied.
        String worldKey = query == null ? null : query.get("worldKey");
        String dimension = query == null ? null : query.get("dimension");
        List<JsonObject> chunks = new ArrayList<>();
        for (JsonObject chunk : state.terrain.values()) {
            if ((worldKey == null || worldKey.isBlank() || worldKey.equals(string(chunk, "worldKey")))
                    && (dimension == null || dimension.isBlank() || dimension.equals(string(chunk, "dimension")))) {
                chunks.add(chunk.deepCopy());
            }
        }
        return Map.of("chunks", chunks);
    }

    /**
     * Body: {worldKey, dimension, chunks: [{x, z, ...}]}, or one chunk's fields at the top level.
     * Each chunk replaces the one stored at the same world, dimension and chunk position.
     */
    synchronized void upsertTerrain(JsonObject body) {
        String worldKey = worldKey(body);
        String dimension = string(body, "dimension");
        if (worldKey == null || dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("Terrain needs worldKey and dimension.");
        }
        JsonArray chunks = array(body, "chunks");
        List<JsonObject> list = new ArrayList<>();
        if (chunks == null) {
            // Without a chunks array the whole body is stored as one chunk, including its world
            // and dimension fields.
            list.add(body);
        } else {
            for (JsonElement chunk : chunks) {
                if (chunk != null && chunk.isJsonObject()) {
                    list.add(chunk.getAsJsonObject());
                }
            }
        }
        for (JsonObject chunk : list) {
            int x = requiredInt(chunk, "x", "chunkX");
            int z = requiredInt(chunk, "z", "chunkZ");
            // The stored copy gets worldKey, dimension, x and z written over, so chunkX and chunkZ
            // input ends up under x and z, and the map key looks like
            // "w|minecraft:overworld|3|-2".
            JsonObject stored = chunk.deepCopy();
            stored.addProperty("worldKey", worldKey);
            stored.addProperty("dimension", dimension);
            stored.addProperty("x", x);
            stored.addProperty("z", z);
            state.terrain.put(worldKey + "|" + dimension + "|" + x + "|" + z, stored);
        }
        // Asks for a save even when the chunks array held no objects.
        markDirty();
    }

    synchronized void clearTerrain() {
        state.terrain.clear();
        markDirty();
    }

    synchronized String activeHighlightQuery() {
        return highlightQuery;
    }

    /**
     * Replaces the whole selection with a text query; "" clears it. A query ending in "!" is
     * resolved to the item id of the first matching slot in the matching chest nearest to the
     * player, and that id becomes the query. Returns {query, matchingChests}.
     */
    synchronized Map<String, Object> setActiveHighlightQuery(String query) {
        String text = query == null ? "" : query.trim();
        if (text.endsWith("!")) {
            // "diamond!" searches for "diamond" and, on a match, the nearest matching slot's item
            // id becomes the query; with no match the query is "diamond" without the "!".
            text = closestMatchItemId(text.substring(0, text.length() - 1).trim());
        }
        // The lookup above only reads chest data, so clearing the selection afterwards does not
        // affect it; clearing also drops the located chest.
        clearSelection();
        highlightQuery = text;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("query", text);
        // The count uses the current world and the active highlight distance limit.
        result.put("matchingChests", text.isBlank() ? 0 : chestsMatchingItemQuery(currentWorldKey, text).size());
        return result;
    }

    private String closestMatchItemId(String text) {
        String normalized = StorageSearchText.normalize(text);
        if (normalized.isBlank()) {
            // A blank search returns the text unchanged, which then clears the selection.
            return text;
        }
        String best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ChestRecord chest : storedItemChests(currentWorldKey)) {
            Double distance = distance(chest);
            double value = distance == null ? Double.MAX_VALUE : distance;
            // Chests no closer than the best match so far are skipped without scanning their
            // slots; an equal distance keeps the earlier chest, and chests at an unknown distance
            // count as Double.MAX_VALUE, so they only win when no chest at a known distance
            // matches.
            if (best != null && value >= bestDistance) {
                continue;
            }
            for (ChestSlotRecord slot : slots(chest.id)) {
                // Inside one chest the first matching slot in stored order decides the item id;
                // the highlight distance limit is not applied here.
                if (StorageSearchText.slotMatches(slot, normalized)) {
                    best = slot.item_id;
                    bestDistance = value;
                    break;
                }
            }
        }
        return best == null ? text : best;
    }

    synchronized Set<String> activeHighlightItemIds() {
        // The set is unmodifiable, built by idSet.
        return highlightItemIds;
    }

    /**
     * Replaces the whole selection with these item ids; an empty list clears it, which is how the
     * needed-materials highlight is turned off. Returns {itemIds, matchingChests}.
     */
    synchronized Object setActiveHighlightItemIds(List<String> itemIds) {
        clearSelection();
        // Ids are normalized, blanks dropped and duplicates merged, keeping the first-seen order.
        highlightItemIds = idSet(itemIds);
        return itemIdsResult();
    }

    synchronized HighlightVariant activeHighlightVariant() {
        return highlightVariant;
    }

    /**
     * Replaces the whole selection with one item variant ("" or null signature = the plain item).
     * A blank item id only clears the selection. Returns {variant, matchingChests}.
     */
    synchronized Object setActiveHighlightItemVariant(String itemId, String variantSignature) {
        clearSelection();
        String item = StorageSearchText.normalize(itemId);
        if (!item.isBlank()) {
            // A blank item id leaves highlightVariant null, so the call only clears the selection
            // and reports 0 chests.
            highlightVariant = new HighlightVariant(item, StorageSearchText.normalize(variantSignature));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("variant", highlightVariant);
        result.put("matchingChests", highlightVariant == null ? 0 : chestsMatchingItemVariant(currentWorldKey, highlightVariant).size());
        return result;
    }

    synchronized boolean activeHighlightMaterialsEnabled() {
        return materialsEnabled;
    }

    /**
     * Turns the materials highlight on (even when nothing is missing) and highlights the needed
     * items the inventory does not cover yet. Returns {itemIds, matchingChests,
     * coveredByPlayerInventory}.
     */
    synchronized Map<String, Object> setActiveHighlightMaterials(List<StrutrAapeMaterialsClient.MaterialRow> rows) {
        clearSelection();
        materialsEnabled = true;
        // Null rows are dropped and the list is immutable, since it is kept for later inventory
        // updates.
        materialRows = rows == null ? List.of() : rows.stream().filter(Objects::nonNull).toList();
        highlightItemIds = idSet(highlightMaterialItemIds(materialRows));
        Map<String, Object> result = itemIdsResult();
        int covered = 0;
        // Needing stone 64 and planks 10 while holding stone 70 and planks 4 highlights only
        // planks and reports coveredByPlayerInventory 1.
        for (Map.Entry<String, Integer> needed : MaterialRequirements.counts(materialRows).entrySet()) {
            if (inventoryCounts.getOrDefault(needed.getKey(), 0) >= needed.getValue()) {
                covered++;
            }
        }
        result.put("coveredByPlayerInventory", covered);
        return result;
    }

    /**
     * Highlights every needed item, whatever the inventory holds, without turning on the
     * materials highlight. Returns {itemIds, matchingChests}.
     */
    synchronized Object setActiveHighlightMaterialItemIds(List<StrutrAapeMaterialsClient.MaterialRow> rows) {
        clearSelection();
        // The rows are not kept, so later inventory updates do not change this selection.
        highlightItemIds = idSet(highlightMaterialItemIdsIgnoringInventory(rows));
        return itemIdsResult();
    }

    /**
     * Needed item ids the current inventory counts do not fully cover, in first-seen order.
     */
    synchronized List<String> highlightMaterialItemIds(List<StrutrAapeMaterialsClient.MaterialRow> rows) {
        List<String> itemIds = new ArrayList<>();
        MaterialRequirements.counts(rows).forEach((itemId, needed) -> {
            // Needing 64 with 63 in the inventory still counts as missing; items not in the
            // inventory count as 0.
            if (inventoryCounts.getOrDefault(itemId, 0) < needed) {
                itemIds.add(itemId);
            }
        });
        return itemIds;
    }

    synchronized List<String> highlightMaterialItemIdsIgnoringInventory(List<StrutrAapeMaterialsClient.MaterialRow> rows) {
        // The same ids and order as highlightMaterialItemIds, without the inventory check.
        return new ArrayList<>(MaterialRequirements.counts(rows).keySet());
    }

    synchronized int activeHighlightMaxDistanceBlocks() {
        return highlightMaxDistance;
    }

    synchronized void setActiveHighlightMaxDistanceBlocks(int blocks) {
        // Negative values become 0, which means no limit; this session value is separate from the
        // saved Stored Items distance setting.
        highlightMaxDistance = Math.max(0, blocks);
    }

    synchronized boolean hasActiveHighlightSelection() {
        // A materials highlight counts even when it has no item ids, as does a located chest on
        // its own.
        return !highlightQuery.isBlank() || !highlightItemIds.isEmpty() || highlightVariant != null
                || materialsEnabled || locatedChest != null;
    }

    synchronized LocatedChestTarget activeLocatedChest() {
        return locatedChest;
    }

    /**
     * Input: {worldKey?, worldName?, dimension, x, y, z}; the world defaults to the current one.
     * Keeps the search selection. Returns the target's response().
     */
    synchronized Object setActiveLocatedChest(JsonObject input) {
        String worldKey = worldKey(input);
        if (worldKey == null) {
            // Falls back to the current world when the input names none.
            worldKey = currentWorldKey;
        }
        if (worldKey == null) {
            throw new IllegalArgumentException("worldKey is required.");
        }
        String worldName = worldName(input);
        locatedChest = new LocatedChestTarget(
                worldKey,
                worldName == null ? state.worlds.get(worldKey) : worldName,
                string(input, "dimension"),
                requiredInt(input, "x"),
                requiredInt(input, "y"),
                requiredInt(input, "z"));
        return locatedChest.response();
    }

    synchronized void clearActiveLocatedChest() {
        locatedChest = null;
    }

    /**
     * Item id to the number still wanted: the materials highlight's needed counts minus the
     * inventory counts. Empty without a materials highlight.
     */
    synchronized Map<String, Integer> activeAutoPullTargets() {
        Map<String, Integer> targets = new LinkedHashMap<>();
        if (materialsEnabled) {
            MaterialRequirements.counts(materialRows).forEach((itemId, needed) -> {
                // Needing 64 stone while holding 20 gives a target of 44; items already covered
                // are left out.
                int wanted = needed - inventoryCounts.getOrDefault(itemId, 0);
                if (wanted > 0) {
                    targets.put(itemId, wanted);
                }
            });
        }
        return targets;
    }

    // The four matchers below look at the chests that count for Stored Items, including shulker
    // contents, and keep only those within the active highlight distance when one is set.

    synchronized List<ChestRecord> chestsMatchingItemQuery(String worldKey, String query) {
        String normalized = StorageSearchText.normalize(query);
        if (normalized.isBlank()) {
            return new ArrayList<>();
        }
        // Matching slots include nested shulker rows because those are stored as slots of the
        // chest.
        return matchingChests(worldKey, slot -> StorageSearchText.slotMatches(slot, normalized));
    }

    synchronized List<ChestRecord> chestsMatchingItemIds(String worldKey, Set<String> itemIds) {
        // The ids are normalized like a selection, so callers may pass raw ids.
        Set<String> ids = idSet(itemIds == null ? List.of() : new ArrayList<>(itemIds));
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        return matchingChests(worldKey, slot -> ids.contains(slot.item_id));
    }

    synchronized List<ChestRecord> chestsMatchingItemVariant(String worldKey, HighlightVariant variant) {
        if (variant == null) {
            return new ArrayList<>();
        }
        String item = StorageSearchText.normalize(variant.item_id());
        String signature = StorageSearchText.normalize(variant.variant_signature());
        // Exact signature match: a variant with other enchantment levels or a different potion
        // does not count.
        return matchingChests(worldKey, slot -> slot.item_id.equals(item) && signature.equals(slot.variant_signature));
    }

    /**
     * Same item with the same enchantments at any level (and the same potion and custom parts).
     * A variant without such parts has no family and matches nothing.
     */
    synchronized List<ChestRecord> chestsMatchingItemVariantFamily(String worldKey, HighlightVariant variant) {
        if (variant == null) {
            return new ArrayList<>();
        }
        String item = StorageSearchText.normalize(variant.item_id());
        String family = StorageSearchText.variantFamilySignature(variant.variant_signature());
        if (item.isBlank() || family.isBlank()) {
            return new ArrayList<>();
        }
        // The family signature is computed for each slot on every call.
        return matchingChests(worldKey,
                slot -> slot.item_id.equals(item) && family.equals(StorageSearchText.variantFamilySignature(slot.variant_signature)));
    }

    /**
     * True when the active query matches at least one stored slot of the world and every
     * matching slot holds an enchanted book.
     */
    synchronized boolean activeHighlightQueryMatchesOnlyEnchantedBooks(String worldKey) {
        String normalized = StorageSearchText.normalize(highlightQuery);
        if (worldKey == null || normalized.isBlank()) {
            return false;
        }
        boolean matched = false;
        for (ChestRecord chest : storedItemChests(worldKey)) {
            for (ChestSlotRecord slot : slots(chest.id)) {
                if (StorageSearchText.slotMatches(slot, normalized)) {
                    if (!ENCHANTED_BOOK.equals(slot.item_id)) {
                        return false;
                    }
                    matched = true;
                }
            }
        }
        return matched;
    }

    private List<ChestRecord> matchingChests(String worldKey, Predicate<ChestSlotRecord> matches) {
        if (worldKey == null) {
            return new ArrayList<>();
        }
        List<ChestRecord> chests = new ArrayList<>();
        for (ChestRecord chest : storedItemChests(worldKey)) {
            // The slot test runs first, and the distance check only for chests that hold a match;
            // each match is returned as a copy.
            if (slots(chest.id).stream().anyMatch(matches) && within(distance(chest), highlightMaxDistance)) {
                chests.add(chest.copy());
            }
        }
        return chests;
    }

    private void clearSelection() {
        // Every selection setter calls this, so a new selection always replaces the previous one
        // entirely; the highlight distance limit is kept.
        highlightQuery = "";
        highlightItemIds = Set.of();
        highlightVariant = null;
        materialsEnabled = false;
        materialRows = List.of();
        locatedChest = null;
    }

    private Map<String, Object> itemIdsResult() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("itemIds", new ArrayList<>(highlightItemIds));
        // Counted in the current world with the highlight distance limit; an empty selection
        // reports 0 without a search.
        result.put("matchingChests", highlightItemIds.isEmpty() ? 0 : chestsMatchingItemIds(currentWorldKey, highlightItemIds).size());
        return result;
    }

    private static Set<String> idSet(List<String> itemIds) {
        // A LinkedHashSet keeps the first-seen order and drops duplicates after normalizing.
        Set<String> ids = new LinkedHashSet<>();
        if (itemIds != null) {
            for (String itemId : itemIds) {
                String normalized = StorageSearchText.normalize(itemId);
                if (!normalized.isBlank()) {
                    ids.add(normalized);
                }
            }
        }
        return Collections.unmodifiableSet(ids);
    }

    synchronized String storageGuiTheme() {
        // Returns the id of the theme that fromId resolves, not the raw stored string.
        return StorageGuiTheme.fromId(state.settings.storage_gui_theme).id;
    }

    synchronized String cycleStorageGuiTheme() {
        // Each call moves to the next theme and saves it.
        state.settings.storage_gui_theme = StorageGuiTheme.fromId(state.settings.storage_gui_theme).next().id;
        markDirty();
        return state.settings.storage_gui_theme;
    }

    /**
     * "auto", "normal", "compact" or "small".
     */
    synchronized String storageGuiScaleMode() {
        String mode = state.settings.storage_gui_scale_mode;
        return SCALE_MODES.contains(mode) ? mode : "auto";
    }

    synchronized String cycleStorageGuiScaleMode() {
        // "small" is at index 3, and (3 + 1) % 4 gives 0, so it wraps to "auto"; an unknown stored
        // mode counts as "auto" and moves on to "normal".
        String next = SCALE_MODES.get((SCALE_MODES.indexOf(storageGuiScaleMode()) + 1) % SCALE_MODES.size());
        state.settings.storage_gui_scale_mode = next;
        markDirty();
        return next;
    }

    synchronized StorageHighlightStyle highlightStyle() {
        return StorageHighlightStyle.fromId(state.settings.highlight_style);
    }

    synchronized void setHighlightStyle(StorageHighlightStyle style) {
        // Null stores the default style.
        state.settings.highlight_style = (style == null ? StorageHighlightStyle.DEFAULT : style).id;
        markDirty();
    }

    synchronized int customHighlightColor(StorageHighlightColor color) {
        // A color with no stored override gives its enum default.
        return state.settings.custom_highlight_colors.getOrDefault(color.id, color.defaultColor);
    }

    synchronized void setCustomHighlightColor(StorageHighlightColor color, int argb) {
        state.settings.custom_highlight_colors.put(color.id, argb);
        markDirty();
    }

    synchronized void resetCustomHighlightColors() {
        // Clearing the map brings every color back to its default.
        state.settings.custom_highlight_colors.clear();
        markDirty();
    }

    /**
     * 0 (off) to 2000 ms.
     */
    synchronized int itemHighlightDelayMillis() {
        return state.settings.item_highlight_delay_millis;
    }

    synchronized void setItemHighlightDelayMillis(int millis) {
        // 5000 is stored as 2000, and -10 as 0.
        state.settings.item_highlight_delay_millis = Math.max(0, Math.min(2000, millis));
        markDirty();
    }

    /**
     * "loose" (default) or "strict".
     */
    synchronized String variantHighlightMode() {
        // Any stored value other than "strict" reads as "loose".
        return "strict".equals(state.settings.variant_highlight_mode) ? "strict" : "loose";
    }

    synchronized void setVariantHighlightMode(String mode) {
        String normalized = StorageSearchText.normalize(mode);
        // Only the two names are accepted, compared after normalizing.
        if (!"strict".equals(normalized) && !"loose".equals(normalized)) {
            throw new IllegalArgumentException("variantHighlightMode must be strict or loose.");
        }
        state.settings.variant_highlight_mode = normalized;
        markDirty();
    }

    synchronized String cycleVariantHighlightMode() {
        // Flips the mode: loose becomes strict, and strict or an unknown stored value becomes
        // loose.
        state.settings.variant_highlight_mode = looseVariantHighlightsEnabled() ? "strict" : "loose";
        markDirty();
        return state.settings.variant_highlight_mode;
    }

    synchronized boolean looseVariantHighlightsEnabled() {
        return "loose".equals(variantHighlightMode());
    }

    /**
     * 0 means every chest counts.
     */
    synchronized int storedItemsMaxDistanceBlocks() {
        // Only read here by this getter and by serverSettings.
        return state.settings.stored_items_max_distance_blocks;
    }

    synchronized void setStoredItemsMaxDistanceBlocks(int blocks) {
        state.settings.stored_items_max_distance_blocks = Math.max(0, blocks);
        markDirty();
    }

    /**
     * Each container type the world's (not hidden) chests have, with its chest count, plus each
     * excluded type with a count of 0 so it can be included again. Ordered by id.
     */
    synchronized List<StoredItemContainerTypeRecord> storedItemContainerTypes(String worldKey) {
        // A TreeMap keeps the types in id order.
        Map<String, Integer> counts = new TreeMap<>();
        for (ChestRecord chest : state.chests.values()) {
            if (!chest.hidden && Objects.equals(chest.world_key, worldKey) && chest.container_type != null) {
                counts.merge(chest.container_type, 1, Integer::sum);
            }
        }
        List<String> excluded = state.settings.stored_items_excluded_container_types;
        for (String type : excluded) {
            // putIfAbsent keeps the real count for an excluded type that has chests, so only types
            // without chests get 0.
            counts.putIfAbsent(type, 0);
        }
        List<StoredItemContainerTypeRecord> types = new ArrayList<>();
        counts.forEach((type, count) -> {
            StoredItemContainerTypeRecord record = new StoredItemContainerTypeRecord();
            record.id = type;
            record.label = containerLabel(type);
            // With 3 chests and 1 barrel, and shulker boxes excluded, the list has barrel 1, chest
            // 3 and the shulker type 0 with included false.
            record.included = !excluded.contains(type);
            record.chest_count = count;
            types.add(record);
        });
        return types;
    }

    synchronized void setStoredItemContainerTypeIncluded(String typeId, boolean included) {
        String type = StorageSearchText.normalize(typeId);
        List<String> excluded = state.settings.stored_items_excluded_container_types;
        // Including removes the type from the list; excluding adds it only when it is not blank
        // and not already present.
        boolean changed = included ? excluded.remove(type) : !type.isBlank() && !excluded.contains(type) && excluded.add(type);
        if (changed) {
            // changed() rather than markDirty, because the set of chests counted for Stored Items
            // and highlights has changed.
            changed();
        }
    }

    synchronized void setStoredItemsExcludedContainerTypes(List<String> typeIds) {
        // Ids are normalized and deduplicated, and dataRevision is always raised even when the
        // list is the same.
        state.settings.stored_items_excluded_container_types = new ArrayList<>(idSet(typeIds));
        changed();
    }

    synchronized boolean locatorBarEnabled() {
        return state.settings.locator_bar_enabled;
    }

    synchronized boolean setLocatorBarEnabled(boolean enabled) {
        // Returns the value passed in, so callers can echo the new state.
        state.settings.locator_bar_enabled = enabled;
        markDirty();
        return enabled;
    }

    synchronized boolean autoPullHighlightedEnabled() {
        return state.settings.auto_pull_highlighted_enabled;
    }

    synchronized boolean setAutoPullHighlightedEnabled(boolean enabled) {
        state.settings.auto_pull_highlighted_enabled = enabled;
        markDirty();
        return enabled;
    }

    synchronized boolean webUiEnabled() {
        return state.settings.web_ui_enabled;
    }

    synchronized void setWebUiEnabled(boolean enabled) {
        state.settings.web_ui_enabled = enabled;
        markDirty();
    }

    /**
     * The host the web server binds to at the next start: "0.0.0.0" once LAN access was allowed,
     * else "127.0.0.1".
     */
    synchronized String configuredServerBindHost() {
        String host = state.settings.server_bind_host;
        if (host != null && !host.isBlank()) {
            return host;
        }
        return state.settings.lan_access_allowed ? "0.0.0.0" : "127.0.0.1";
    }

    /**
     * A new record on every call; host and port are the running server's. Container types are
     * those of the current world.
     */
    synchronized ServerSettingsRecord serverSettings(String host, int port) {
        Settings settings = state.settings;
        ServerSettingsRecord record = new ServerSettingsRecord();
        record.host = host;
        record.port = port;
        record.bind_host = configuredServerBindHost();
        // Each setting is filled under both names, so both naming styles of the web API see the
        // same values.
        record.lan_access_allowed = record.lanAccessAllowed = settings.lan_access_allowed;
        record.web_ui_enabled = record.webUiEnabled = settings.web_ui_enabled;
        record.auto_pull_highlighted_enabled = record.autoPullHighlightedEnabled = settings.auto_pull_highlighted_enabled;
        record.variant_highlight_mode = record.variantHighlightMode = variantHighlightMode();
        record.stored_items_excluded_container_types = new ArrayList<>(settings.stored_items_excluded_container_types);
        // The excluded list is copied twice, while the container type list below is shared by both
        // names.
        record.storedItemsExcludedContainerTypes = new ArrayList<>(settings.stored_items_excluded_container_types);
        // Without a current world there are no types to list.
        record.stored_item_container_types = currentWorldKey == null ? new ArrayList<>() : storedItemContainerTypes(currentWorldKey);
        record.storedItemContainerTypes = record.stored_item_container_types;
        record.storage_gui_theme = record.storageGuiTheme = storageGuiTheme();
        record.storage_gui_scale_mode = record.storageGuiScaleMode = storageGuiScaleMode();
        record.stored_items_max_distance_blocks = record.storedItemsMaxDistanceBlocks = settings.stored_items_max_distance_blocks;
        record.locator_bar_enabled = record.locatorBarEnabled = settings.locator_bar_enabled;
        record.highlight_style = record.highlightStyle = highlightStyle().id;
        record.custom_highlight_colors = new LinkedHashMap<>();
        for (StorageHighlightColor color : StorageHighlightColor.values()) {
            // The alpha byte is dropped: 0xFF33AA00 becomes "#33AA00".
            record.custom_highlight_colors.put(color.id, String.format("#%06X", customHighlightColor(color) & 0xFFFFFF));
        }
        record.customHighlightColors = record.custom_highlight_colors;
        record.item_highlight_delay_millis = record.itemHighlightDelayMillis = settings.item_highlight_delay_millis;
        return record;
    }

    /**
     * Saves the flag and the host to bind to from now on, and returns the settings for that host.
     */
    synchronized ServerSettingsRecord setLanAccessAllowed(boolean allowed, String nextHost, int port) {
        state.settings.lan_access_allowed = allowed;
        // The host is stored as given; a null or blank host later falls back to the LAN flag in
        // configuredServerBindHost.
        state.settings.server_bind_host = nextHost;
        markDirty();
        return serverSettings(nextHost, port);
    }

    /**
     * Forgets every world, chest, area, assignment and terrain chunk, and the highlight
     * selection. Settings stay.
     */
    synchronized void clearData() {
        state.worlds.clear();
        state.chests.clear();
        state.slots.clear();
        state.areas.clear();
        state.assignments.clear();
        state.terrain.clear();
        // Session fields for the current world, position and inventory stay.
        clearSelection();
        changed();
    }

    synchronized void clearWorldData(String worldKey) {
        state.worlds.remove(worldKey);
        // Removing through the values view removes the chest from the map, and the chest's slot
        // list goes with it.
        state.chests.values().removeIf(chest -> {
            boolean remove = Objects.equals(chest.world_key, worldKey);
            if (remove) {
                state.slots.remove(chest.id);
            }
            return remove;
        });
        state.areas.values().removeIf(area -> Objects.equals(area.world_key, worldKey));
        state.terrain.values().removeIf(chunk -> Objects.equals(string(chunk, "worldKey"), worldKey));
        // Assignments are matched through the world fields stored in their JSON; assignments
        // without any world field stay.
        state.assignments.values().removeIf(assignment -> Objects.equals(worldKey(assignment), worldKey));
        // Only the located chest is tied to a world here; the rest of the highlight selection
        // stays.
        if (locatedChest != null && Objects.equals(locatedChest.world_key(), worldKey)) {
            locatedChest = null;
        }
        changed();
    }

    synchronized Object metrics() {
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("dataRevision", revision);
        metrics.put("dataFile", dataFile.toAbsolutePath().toString());
        long size = 0L;
        try {
            // A failing size check reports 0 bytes instead of failing the whole metrics call.
            size = Files.exists(dataFile) ? Files.size(dataFile) : 0L;
        } catch (IOException ignored) {
        }
        metrics.put("dataFileBytes", size);
        metrics.put("lastSavedAt", lastSavedAt);
        // True while a change waits for a save or after a failed save.
        metrics.put("unsavedChanges", dirty);
        metrics.put("tables", tableCounts());
        return metrics;
    }

    synchronized Object tableCounts() {
        int hidden = 0;
        for (ChestRecord chest : state.chests.values()) {
            if (chest.hidden) {
                hidden++;
            }
        }
        int slots = 0;
        for (List<ChestSlotRecord> chestSlots : state.slots.values()) {
            slots += chestSlots.size();
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put("worlds", state.worlds.size());
        // Hidden chests are counted apart, but chest_slots includes their slots and every nested
        // shulker row.
        counts.put("chests", state.chests.size() - hidden);
        counts.put("chest_slots", slots);
        counts.put("hidden_chests", hidden);
        counts.put("chest_areas", state.areas.size());
        counts.put("chest_assignments", state.assignments.size());
        counts.put("terrain_chunks", state.terrain.size());
        return counts;
    }

    /**
     * A hex id made from world, dimension and position, safe to put in a URL path.
     */
    private static String chestId(String worldKey, String dimension, int x, int y, int z) {
        String identity = worldKey + "|" + dimension + "|" + x + "|" + y + "|" + z;
        // nameUUIDFromBytes gives a name-based UUID from the bytes, so the same world, dimension
        // and position always give the same 32-hex-digit id, across sessions too.
        return UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /**
     * "minecraft:trapped_chest" gives "Trapped Chest".
     */
    private static String containerLabel(String typeId) {
        // Text before the first colon is dropped; without a colon, indexOf gives -1 and the whole
        // id is used.
        String path = typeId.substring(typeId.indexOf(':') + 1);
        StringBuilder label = new StringBuilder();
        for (String word : path.split("[_/]")) {
            if (!word.isEmpty()) {
                // Only the first letter of each word is raised: "mod:iron_chest/big" gives "Iron
                // Chest Big".
                label.append(label.isEmpty() ? "" : " ").append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
        }
        return label.isEmpty() ? typeId : label.toString();
    }

    /**
     * worldKey or world_key, else world.key, world.worldKey or world.world_key; null when blank.
     */
    private static String worldKey(JsonObject body) {
        // The top-level names win over the nested world object.
        String key = string(body, "worldKey", "world_key");
        if (key == null || key.isBlank()) {
            key = string(object(body, "world"), "key", "worldKey", "world_key");
        }
        return key == null || key.isBlank() ? null : key;
    }

    private static String worldName(JsonObject body) {
        String name = string(body, "worldName", "world_name");
        if (name == null || name.isBlank()) {
            name = string(object(body, "world"), "name", "worldName", "world_name");
        }
        return name == null || name.isBlank() ? null : name;
    }

    private static String string(JsonObject object, String... names) {
        if (object != null) {
            for (String name : names) {
                JsonElement value = object.get(name);
                if (value != null && !value.isJsonNull()) {
                    // The first name present with a non-null value wins; a JSON null counts as
                    // absent.
                    return value.getAsString();
                }
            }
        }
        return null;
    }

    private static Integer integer(JsonObject object, String... names) {
        if (object != null) {
            for (String name : names) {
                JsonElement value = object.get(name);
                if (value != null && !value.isJsonNull()) {
                    // A value that is not a number makes Gson throw rather than count as missing.
                    return value.getAsInt();
                }
            }
        }
        return null;
    }

    private static int requiredInt(JsonObject object, String... names) {
        Integer value = integer(object, names);
        if (value == null) {
            // The message uses the first name tried.
            throw new IllegalArgumentException(names[0] + " is required.");
        }
        return value;
    }

    private static JsonObject object(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        // A value of another JSON type counts as missing.
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    private static final class State {
        Settings settings = new Settings();
        Map<String, String> worlds = new LinkedHashMap<>();
        Map<String, ChestRecord> chests = new LinkedHashMap<>();
        /**
         * Slot lists are keyed by the same chest id as chests, and every chest mutator keeps the
         * two maps in step.
         */
        Map<String, List<ChestSlotRecord>> slots = new LinkedHashMap<>();
        Map<String, AreaRecord> areas = new LinkedHashMap<>();
        Map<String, JsonObject> assignments = new LinkedHashMap<>();
        Map<String, JsonObject> terrain = new LinkedHashMap<>();

        /**
         * Replaces what an older or hand-edited file left out with empty values.
         */
        State complete() {
            if (settings == null) settings = new Settings();
            if (settings.custom_highlight_colors == null) settings.custom_highlight_colors = new LinkedHashMap<>();
            if (settings.stored_items_excluded_container_types == null) settings.stored_items_excluded_container_types = new ArrayList<>();
            if (worlds == null) worlds = new LinkedHashMap<>();
            if (chests == null) chests = new LinkedHashMap<>();
            if (slots == null) slots = new LinkedHashMap<>();
            if (areas == null) areas = new LinkedHashMap<>();
            if (assignments == null) assignments = new LinkedHashMap<>();
            if (terrain == null) terrain = new LinkedHashMap<>();
            // Null entries from the file are dropped, and slot rows without an item id too, since
            // queries compare item_id directly.
            chests.values().removeIf(Objects::isNull);
            slots.values().forEach(list -> list.removeIf(slot -> slot == null || slot.item_id == null));
            slots.values().forEach(list -> list.forEach(slot -> {
                if (slot.enchantments == null) slot.enchantments = new ArrayList<>();
            }));
            return this;
        }
    }

    private static final class Settings {
        /**
         * Gson fills these fields into an object built with the no-argument constructor, so keys
         * missing from an older file keep these starting values.
         */
        String storage_gui_theme = StorageGuiTheme.OCEAN.id;
        String storage_gui_scale_mode = "auto";
        String highlight_style = StorageHighlightStyle.DEFAULT.id;
        Map<String, Integer> custom_highlight_colors = new LinkedHashMap<>();
        /**
         * Both ints start at 0, which means off and no distance limit.
         */
        int item_highlight_delay_millis;
        int stored_items_max_distance_blocks;
        String variant_highlight_mode = "loose";
        List<String> stored_items_excluded_container_types = new ArrayList<>();
        boolean locator_bar_enabled = true;
        boolean web_ui_enabled = true;
        boolean auto_pull_highlighted_enabled;
        boolean lan_access_allowed;
        String server_bind_host = "127.0.0.1";
    }

    private static final class AreaRecord {
        String id;
        String world_key;
        String name;
        String dimension;
        int min_x;
        int min_y;
        int min_z;
        int max_x;
        int max_y;
        int max_z;
        String created_at;

        boolean contains(ChestRecord chest) {
            // All bounds are inclusive: an area from x 0 to 15 contains a chest at x 15, and a
            // chest in another dimension never matches.
            return Objects.equals(dimension, chest.dimension)
                    && chest.x >= min_x && chest.x <= max_x
                    && chest.y >= min_y && chest.y <= max_y
                    && chest.z >= min_z && chest.z <= max_z;
        }
    }

    static final class ChestRecord implements Cloneable {
        String id;
        String world_key;
        String world_name;
        String dimension;
        int x;
        int y;
        int z;
        String container_type;
        String scanned_at;
        String scanned_by;
        String inventory_source;
        boolean hidden;
        int slot_count;
        int item_count;
        List<ObservedBlockRecord> observed_blocks;

        ChestRecord copy() {
            try {
                // clone() copies the fields; observed_blocks gets a new list, while the block
                // records inside it are the same objects.
                ChestRecord copy = (ChestRecord) clone();
                copy.observed_blocks = observed_blocks == null ? null : new ArrayList<>(observed_blocks);
                return copy;
            } catch (CloneNotSupportedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /**
     * One block of a container as seen when it was indexed; chest_type and chest_facing are null
     * for blocks that are not chests.
     */
    static final class ObservedBlockRecord {
        int x;
        int y;
        int z;
        String block_id;
        String chest_type;
        String chest_facing;

        ObservedBlockRecord() {
        }
    }

    /**
     * One stored stack. Rows of items inside a shulker box carry the parent slot, the nested
     * slot and a "parent>nested" slot_path, and their count is already multiplied by the box
     * count. variant_signature is computed by StorageSearchText.storedVariantSignature.
     */
    static final class ChestSlotRecord {
        int slot_index;
        String item_id;
        int count;
        /**
         * "" when the snapshot row had no hash.
         */
        String nbt_hash;
        String custom_variant;
        String item_components;
        String display_name;
        String potion_id;
        Integer potion_color;
        String nbt_data;
        String nbt_search;
        List<EnchantmentRecord> enchantments = new ArrayList<>();
        Integer parent_slot_index;
        Integer nested_slot_index;
        String slot_path;
        String container_item_id;
        String container_nbt_hash;
        String variant_signature;
    }

    static final class EnchantmentRecord {
        String id;
        String name;
        String label;
        int level;
    }

    static final class InventoryRow {
        String item_id;
        String nbt_hash;
        int total_count;
        int chest_count;
        /**
         * Counts the chests per dimension holding the row's item, so the values add up to
         * chest_count.
         */
        Map<String, Integer> dimension_chest_counts = new LinkedHashMap<>();
        List<EnchantmentRecord> enchantments = new ArrayList<>();
        String display_name;
        String nbt_data;
        String nbt_search;
        String item_components;
        String potion_id;
        Integer potion_color;
    }

    static final class ItemLocationRow {
        String chest_id;
        String world_key;
        String world_name;
        String dimension;
        int x;
        int y;
        int z;
        String container_type;
        String item_id;
        String variant_signature;
        int total_count;
        /**
         * Null when the player position is unknown or the chest is in another world or dimension.
         */
        Double distance_blocks;
        List<String> slot_paths = new ArrayList<>();
        List<ChestSlotRecord> slot_details = new ArrayList<>();
    }

    static final class StoredItemContainerTypeRecord {
        String id;
        String label;
        boolean included;
        int chest_count;
    }

    static final class WorldRecord {
        String key;
        String name;

        WorldRecord(String key, String name) {
            this.key = key;
            this.name = name;
        }
    }

    static final class PlayerPositionRecord {
        String world_key;
        String world_name;
        String dimension;
        double x;
        double y;
        double z;
    }

    /**
     * Settings as the web API shows them, each under a snake_case and a camelCase name. A new
     * instance on every call, so callers may change it.
     */
    static final class ServerSettingsRecord {
        String host;
        String bind_host;
        int port;
        boolean lan_access_allowed;
        boolean lanAccessAllowed;
        boolean web_ui_enabled;
        boolean webUiEnabled;
        boolean auto_pull_highlighted_enabled;
        boolean autoPullHighlightedEnabled;
        String variant_highlight_mode;
        String variantHighlightMode;
        List<String> stored_items_excluded_container_types;
        List<String> storedItemsExcludedContainerTypes;
        List<StoredItemContainerTypeRecord> stored_item_container_types;
        List<StoredItemContainerTypeRecord> storedItemContainerTypes;
        String storage_gui_theme;
        String storageGuiTheme;
        String storage_gui_scale_mode;
        String storageGuiScaleMode;
        String highlight_style;
        String highlightStyle;
        int stored_items_max_distance_blocks;
        int storedItemsMaxDistanceBlocks;
        int item_highlight_delay_millis;
        int itemHighlightDelayMillis;
        boolean locator_bar_enabled;
        boolean locatorBarEnabled;
        Map<String, String> custom_highlight_colors;
        Map<String, String> customHighlightColors;
    }

    /**
     * Item id and signature are both normalized when built by setActiveHighlightItemVariant.
     */
    record HighlightVariant(String item_id, String variant_signature) {
    }

    record LocatedChestTarget(String world_key, String world_name, String dimension, int x, int y, int z) {
        /**
         * Uses camelCase keys, like the input accepted by setActiveLocatedChest.
         */
        Map<String, Object> response() {
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("worldKey", world_key);
            response.put("worldName", world_name);
            response.put("dimension", dimension);
            response.put("x", x);
            response.put("y", y);
            response.put("z", z);
            return response;
        }
    }
}
