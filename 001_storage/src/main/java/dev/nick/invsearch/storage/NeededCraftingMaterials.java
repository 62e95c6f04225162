/*
 * Works out which ingredients the player still needs to craft a list of target items, using stored
 * items, the player's inventory and the recipes the client recipe book knows. Targets are first
 * matched against storage counts, and only the shortfall goes on to recipe selection. There, one
 * recipe is picked per target, and crafts are funded from a pooled storage-plus-inventory tally
 * that each target draws down in turn. Ingredients already carried are taken off the gather list,
 * and crafts the pool cannot fund are reported as missing ingredients. The result can also be
 * rendered as JSON.
 */
package dev.nick.invsearch.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.item.crafting.display.StonecutterRecipeDisplay;

final class NeededCraftingMaterials {
    private NeededCraftingMaterials() {
    }

    /**
     * Fails when no player or level is loaded, or when recipes are needed but none are known. If
     * storage alone covers every target, it succeeds with empty ingredient lists. Target order
     * matters: earlier targets draw on the shared counts first, so a later target may get fewer
     * crafts.
     */
    static CraftingMaterialsResult calculate(
            List<StrutrAapeMaterialsClient.MaterialRow> targets,
            List<StorageRepository.InventoryRow> storageRows
    ) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) {
            return new CraftingMaterialsResult(false, "No world loaded.", List.of(), List.of(), 0, 0, 0);
        }

        Map<String, Integer> storageCounts = storageCounts(storageRows);
        StorageCoverage storageCoverage = missingAfterStorage(targets, storageCounts);
        if (storageCoverage.rows().isEmpty()) {
            return new CraftingMaterialsResult(
                    true,
                    "",
                    List.of(),
                    List.of(),
                    0,
                    storageCoverage.coveredTargets(),
                    storageCoverage.coveredItems()
            );
        }

        // Each ingredient's alternatives are resolved using storage counts only, not inventory
        // counts.
        List<RecipeChoice> recipes = recipeChoices(client.player.getRecipeBook(), client.level, storageCounts);
        if (recipes.isEmpty()) {
            return new CraftingMaterialsResult(false, "No known crafting recipes.", List.of(), List.of(), 0, storageCoverage.coveredTargets(), storageCoverage.coveredItems());
        }

        Map<String, Integer> inventoryCounts = PlayerInventoryMaterials.counts(client);
        // A separate copy that mergeIngredientCountsAfterInventory drains, so each carried item
        // offsets the gather list only once across all targets.
        Map<String, Integer> inventoryRemainingCounts = new HashMap<>(inventoryCounts);
        Map<String, Integer> availableCounts = combinedCounts(storageCounts, inventoryCounts);
        // Stored items that already cover targets are not counted again as ingredients.
        storageCoverage.coveredRows().forEach(row -> availableCounts.merge(materialItemId(row), -row.count(), Integer::sum));
        Map<String, Integer> ingredientCounts = new LinkedHashMap<>();
        Map<String, Integer> missingIngredientCounts = new LinkedHashMap<>();
        int craftableTargets = 0;
        for (StrutrAapeMaterialsClient.MaterialRow target : storageCoverage.rows()) {
            String targetId = materialItemId(target);
            // Rows with no id or a non-positive count are skipped.
            if (targetId.isBlank() || target.count() <= 0) {
                continue;
            }
            // Integer.MAX_VALUE turns off the grid-size filter, so any known recipe for the target
            // can be chosen whatever its slot count.
            RecipeChoice recipe = bestRecipeFor(recipes, targetId, storageCounts, Integer.MAX_VALUE);
            if (recipe == null || recipe.outputCount <= 0 || recipe.ingredients.isEmpty()) {
                continue;
            }
            // Rounds up to whole crafts, so needing 10 from a recipe that yields 4 gives 3 crafts
            // (12 items).
            int wantedCrafts = Math.max(1, (target.count() + recipe.outputCount - 1) / recipe.outputCount);
            // Caps crafts at what the pool can fund right now. For example, a recipe using 2
            // planks with 5 planks pooled allows 2 crafts.
            int crafts = Math.min(wantedCrafts, possibleCrafts(recipe.ingredients, availableCounts));
            if (crafts > 0) {
                // The gather list is updated before the pool is consumed. It records this target's
                // full ingredient need, less whatever the inventory copy still covers.
                mergeIngredientCountsAfterInventory(ingredientCounts, recipe.ingredients, crafts, inventoryRemainingCounts);
                consumeIngredients(availableCounts, recipe.ingredients, crafts);
                // Counts every target with at least one funded craft, even one that is only partly
                // covered.
                craftableTargets++;
            }
            // Unfunded crafts are charged as missing ingredients. That step also draws down
            // availableCounts, so leftovers of a partly funded ingredient are not reused by later
            // targets.
            int missingCrafts = wantedCrafts - Math.max(0, crafts);
            if (missingCrafts > 0) {
                mergeMissingIngredientCounts(missingIngredientCounts, recipe.ingredients, missingCrafts, availableCounts);
            }
        }

        // Both lists are sorted by count, largest first. The sort is stable over the
        // insertion-ordered maps, so ties keep the order in which ingredients were first recorded.
        List<StrutrAapeMaterialsClient.MaterialRow> rows = ingredientCounts.entrySet()
                .stream()
                .map(entry -> materialRow(entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparingInt(StrutrAapeMaterialsClient.MaterialRow::count).reversed())
                .toList();
        List<StrutrAapeMaterialsClient.MaterialRow> missingRows = missingIngredientCounts.entrySet()
                .stream()
                .map(entry -> materialRow(entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparingInt(StrutrAapeMaterialsClient.MaterialRow::count).reversed())
                .toList();
        return new CraftingMaterialsResult(
                true,
                "",
                rows,
                missingRows,
                craftableTargets,
                storageCoverage.coveredTargets(),
                storageCoverage.coveredItems()
        );
    }

    /**
     * Parses the rows, runs calculate against the repository's global inventory, and serializes
     * the result. Every scalar and row field appears under both a camelCase and a snake_case key.
     * Each array is added a second time as a deep copy, so the two keys do not share one JsonArray
     * instance.
     */
    static JsonObject calculateJson(JsonArray materialRows) {
        List<StrutrAapeMaterialsClient.MaterialRow> targets = StrutrAapeMaterialsClient.materialRows(materialRows);
        StorageRepository repository = StorageIndexerMod.repository();
        CraftingMaterialsResult result = calculate(targets, repository.globalInventory(null));
        JsonObject json = new JsonObject();
        json.addProperty("available", result.available());
        json.addProperty("error", result.error());
        json.addProperty("craftableTargets", result.craftableTargets());
        json.addProperty("craftable_targets", result.craftableTargets());
        json.addProperty("storedTargets", result.storedTargets());
        json.addProperty("stored_targets", result.storedTargets());
        json.addProperty("storedItems", result.storedItems());
        json.addProperty("stored_items", result.storedItems());
        JsonArray rows = new JsonArray();
        for (StrutrAapeMaterialsClient.MaterialRow row : result.rows()) {
            JsonObject item = new JsonObject();
            item.addProperty("blockId", row.blockId());
            item.addProperty("block_id", row.blockId());
            item.addProperty("itemId", row.itemId());
            item.addProperty("item_id", row.itemId());
            item.addProperty("count", row.count());
            item.addProperty("maxStackSize", row.maxStackSize());
            item.addProperty("max_stack_size", row.maxStackSize());
            item.addProperty("stacks", row.stacks());
            item.addProperty("remainder", row.remainder());
            rows.add(item);
        }
        json.add("rows", rows);
        json.add("materials", rows.deepCopy());
        JsonArray missingRows = new JsonArray();
        for (StrutrAapeMaterialsClient.MaterialRow row : result.missingRows()) {
            JsonObject item = new JsonObject();
            item.addProperty("blockId", row.blockId());
            item.addProperty("block_id", row.blockId());
            item.addProperty("itemId", row.itemId());
            item.addProperty("item_id", row.itemId());
            item.addProperty("count", row.count());
            item.addProperty("maxStackSize", row.maxStackSize());
            item.addProperty("max_stack_size", row.maxStackSize());
            item.addProperty("stacks", row.stacks());
            item.addProperty("remainder", row.remainder());
            missingRows.add(item);
        }
        json.add("missingRows", missingRows);
        json.add("missing_rows", missingRows.deepCopy());
        return json;
    }

    /**
     * Limits the choices to shaped and shapeless crafting recipes.
     */
    static List<RecipeChoice> recipeChoices(
            ClientRecipeBook recipeBook,
            ClientLevel level,
            Map<String, Integer> storageCounts
    ) {
        return recipeChoices(recipeBook, level, storageCounts, NeededCraftingMaterials::isCraftingDisplay);
    }

    /**
     * Builds choices the same way but keeps only stonecutter recipes.
     */
    static List<RecipeChoice> stonecutterRecipeChoices(
            ClientRecipeBook recipeBook,
            ClientLevel level,
            Map<String, Integer> storageCounts
    ) {
        return recipeChoices(recipeBook, level, storageCounts, display -> display instanceof StonecutterRecipeDisplay);
    }

    /**
     * Walks every recipe collection and skips entries that are repeats, rejected by the filter, or
     * lacking crafting requirements or results. Each result stack becomes its own RecipeChoice.
     * Every ingredient slot is reduced to one concrete item id, and slots with no resolvable id
     * are dropped, so the list can be shorter than the recipe's slots.
     */
    private static List<RecipeChoice> recipeChoices(
            ClientRecipeBook recipeBook,
            ClientLevel level,
            Map<String, Integer> storageCounts,
            Predicate<RecipeDisplay> displayFilter
    ) {
        List<RecipeChoice> choices = new ArrayList<>();
        // Used as a set of display indexes: putIfAbsent returns non-null for a repeat, so an entry
        // listed in several collections is processed only once.
        Map<Integer, Boolean> seen = new HashMap<>();
        for (RecipeCollection collection : recipeBook.getCollections()) {
            for (RecipeDisplayEntry entry : collection.getRecipes()) {
                if (seen.putIfAbsent(entry.id().index(), true) != null) {
                    continue;
                }
                if (!displayFilter.test(entry.display()) || entry.craftingRequirements().isEmpty()) {
                    continue;
                }
                List<ItemStack> results = entry.resultItems(SlotDisplayContext.fromLevel(level));
                if (results.isEmpty()) {
                    continue;
                }
                for (ItemStack result : results) {
                    String resultId = itemId(result);
                    if (resultId.isBlank() || result.getCount() <= 0) {
                        continue;
                    }
                    List<String> ingredients = new ArrayList<>();
                    // Adds one id per ingredient slot, repeats included, so a recipe using three
                    // planks lists the plank id three times. possibleCrafts and the merge helpers
                    // rely on these repeats.
                    for (Ingredient ingredient : entry.craftingRequirements().get()) {
                        String ingredientId = bestIngredientAlternative(ingredient, storageCounts);
                        if (!ingredientId.isBlank()) {
                            ingredients.add(ingredientId);
                        }
                    }
                    if (ingredients.isEmpty()) {
                        continue;
                    }
                    RecipeSize size = recipeSize(entry.display());
                    // The storage score adds the stored count once per slot, so an ingredient
                    // filling two slots counts twice.
                    choices.add(new RecipeChoice(
                            entry.id(),
                            resultId,
                            result.getCount(),
                            ingredients,
                            size.width(),
                            size.height(),
                            storedIngredientScore(ingredients, storageCounts)
                    ));
                }
            }
        }
        return choices;
    }

    // Prefers recipes with the fewest ingredient kinds missing from storage, then the most stored ingredients.
    static RecipeChoice bestRecipeFor(
            List<RecipeChoice> recipes,
            String targetId,
            Map<String, Integer> storageCounts,
            int gridSlots
    ) {
        // Only recipes for targetId with no more ingredient entries than gridSlots qualify, so a
        // 9-entry recipe is excluded when gridSlots is 4. Remaining ties go to the larger output
        // count, then to fewer ingredient entries. Returns null when nothing qualifies.
        return recipes.stream()
                .filter(recipe -> recipe.resultId.equals(targetId))
                .filter(recipe -> recipe.ingredients.size() <= gridSlots)
                .min(Comparator
                        .comparingInt((RecipeChoice recipe) -> missingIngredientKinds(recipe.ingredients, storageCounts))
                        .thenComparing(recipe -> -recipe.storageScore)
                        .thenComparing(recipe -> -recipe.outputCount)
                        .thenComparingInt(recipe -> recipe.ingredients.size()))
                .orElse(null);
    }

    /**
     * Shaped recipes keep their grid size. Shapeless ones report width 0 with the ingredient count
     * as height, at least 1. Any other display, such as a stonecutter one, reports 0x0.
     */
    private static RecipeSize recipeSize(RecipeDisplay display) {
        if (display instanceof ShapedCraftingRecipeDisplay shaped) {
            return new RecipeSize(shaped.width(), shaped.height());
        }
        if (display instanceof ShapelessCraftingRecipeDisplay shapeless) {
            return new RecipeSize(0, Math.max(1, shapeless.ingredients().size()));
        }
        return new RecipeSize(0, 0);
    }

    private static boolean isCraftingDisplay(RecipeDisplay display) {
        return display instanceof ShapedCraftingRecipeDisplay || display instanceof ShapelessCraftingRecipeDisplay;
    }

    /**
     * Among the items an ingredient accepts, picks the one with the most in storage. Ties,
     * including when none is stored, go to the greatest id string, so the choice is deterministic.
     * Returns an empty string when no item has a registry id.
     */
    private static String bestIngredientAlternative(Ingredient ingredient, Map<String, Integer> storageCounts) {
        return ingredient.items()
                .map(Holder::value)
                .map(NeededCraftingMaterials::itemId)
                .filter(id -> !id.isBlank())
                .max(Comparator.<String>comparingInt(id -> storageCounts.getOrDefault(id, 0))
                        .thenComparing(id -> id))
                .orElse("");
    }

    /**
     * Counts distinct ids with nothing in storage, so a missing item used in three slots counts
     * once.
     */
    private static int missingIngredientKinds(List<String> ingredients, Map<String, Integer> storageCounts) {
        return (int) ingredients.stream()
                .filter(id -> storageCounts.getOrDefault(id, 0) <= 0)
                .distinct()
                .count();
    }

    private static int storedIngredientScore(List<String> ingredients, Map<String, Integer> storageCounts) {
        return ingredients.stream()
                .mapToInt(id -> storageCounts.getOrDefault(id, 0))
                .sum();
    }

    /**
     * Starts from the storage counts and adds inventory counts under lower-cased ids, ignoring
     * blank or null ids and null or non-positive counts.
     */
    private static Map<String, Integer> combinedCounts(Map<String, Integer> storageCounts, Map<String, Integer> inventoryCounts) {
        Map<String, Integer> combined = new HashMap<>(storageCounts);
        for (Map.Entry<String, Integer> entry : inventoryCounts.entrySet()) {
            String itemId = entry.getKey() == null ? "" : entry.getKey().toLowerCase(Locale.ROOT);
            int count = entry.getValue() == null ? 0 : entry.getValue();
            if (!itemId.isBlank() && count > 0) {
                combined.merge(itemId, count, Integer::sum);
            }
        }
        return combined;
    }

    /**
     * Divides each ingredient's available count by the number of entries using it and takes the
     * minimum. For example, 7 planks for two plank slots and 3 sticks for one stick slot give
     * min(3, 3) = 3. An empty ingredient list yields 0.
     */
    private static int possibleCrafts(List<String> ingredients, Map<String, Integer> counts) {
        Map<String, Integer> needed = new HashMap<>();
        ingredients.forEach(id -> needed.merge(id, 1, Integer::sum));
        return needed.entrySet().stream()
                .mapToInt(entry -> counts.getOrDefault(entry.getKey(), 0) / entry.getValue())
                .min()
                .orElse(0);
    }

    private static void mergeIngredientCounts(Map<String, Integer> ingredientCounts, List<String> ingredients, int crafts) {
        for (String ingredientId : ingredients) {
            ingredientCounts.merge(ingredientId, Math.max(1, crafts), Integer::sum);
        }
    }

    // Adds only the part of each ingredient that the player's inventory does not already cover.
    private static void mergeIngredientCountsAfterInventory(
            Map<String, Integer> ingredientCounts,
            List<String> ingredients,
            int crafts,
            Map<String, Integer> inventoryCounts
    ) {
        // Need per ingredient is crafts times its entry count. For example, two plank slots over 3
        // crafts need 6; with 4 planks carried, 2 go on the list and the inventory copy drops to
        // 0.
        Map<String, Integer> needed = new LinkedHashMap<>();
        for (String ingredientId : ingredients) {
            needed.merge(ingredientId, Math.max(1, crafts), Integer::sum);
        }
        for (Map.Entry<String, Integer> entry : needed.entrySet()) {
            int required = Math.max(0, entry.getValue());
            int carried = Math.max(0, inventoryCounts.getOrDefault(entry.getKey(), 0));
            int covered = Math.min(required, carried);
            if (covered > 0) {
                inventoryCounts.put(entry.getKey(), carried - covered);
            }
            int remaining = required - covered;
            if (remaining > 0) {
                ingredientCounts.merge(entry.getKey(), remaining, Integer::sum);
            }
        }
    }

    /**
     * Subtracts crafts once per ingredient entry, clamping at zero. Ids absent from counts stay
     * absent.
     */
    private static void consumeIngredients(Map<String, Integer> counts, List<String> ingredients, int crafts) {
        for (String ingredientId : ingredients) {
            counts.computeIfPresent(ingredientId, (id, count) -> Math.max(0, count - Math.max(1, crafts)));
        }
    }

    /**
     * Works like the inventory offset, but against the pooled counts: what is still available
     * reduces the missing amount and is taken from the pool. For example, 3 unfunded crafts
     * needing 6 planks with 2 planks left record 4 missing.
     */
    private static void mergeMissingIngredientCounts(
            Map<String, Integer> missingCounts,
            List<String> ingredients,
            int crafts,
            Map<String, Integer> availableCounts
    ) {
        Map<String, Integer> needed = new LinkedHashMap<>();
        for (String ingredientId : ingredients) {
            needed.merge(ingredientId, Math.max(1, crafts), Integer::sum);
        }
        for (Map.Entry<String, Integer> entry : needed.entrySet()) {
            int required = Math.max(0, entry.getValue());
            int available = Math.max(0, availableCounts.getOrDefault(entry.getKey(), 0));
            int covered = Math.min(required, available);
            if (covered > 0) {
                availableCounts.put(entry.getKey(), available - covered);
            }
            int missing = required - covered;
            if (missing > 0) {
                missingCounts.merge(entry.getKey(), missing, Integer::sum);
            }
        }
    }

    /**
     * Folds raw storage rows into counts first.
     */
    static StorageCoverage missingAfterStorage(List<StrutrAapeMaterialsClient.MaterialRow> targets, List<StorageRepository.InventoryRow> storageRows) {
        return missingAfterStorage(targets, storageCounts(storageRows));
    }

    /**
     * Splits each target into the part storage supplies and the remaining shortfall, drawing on a
     * private copy of the counts so that duplicate targets share one stock. For example, rows
     * asking for 5 and 4 of an item with 7 stored cover 5, then 2, leaving 2 missing. Blank or
     * non-positive targets appear in neither list. The returned lists are immutable copies.
     */
    static StorageCoverage missingAfterStorage(List<StrutrAapeMaterialsClient.MaterialRow> targets, Map<String, Integer> storageCounts) {
        Map<String, Integer> remainingStorageCounts = new HashMap<>(storageCounts);
        List<StrutrAapeMaterialsClient.MaterialRow> missingRows = new ArrayList<>();
        List<StrutrAapeMaterialsClient.MaterialRow> coveredRows = new ArrayList<>();
        int coveredTargets = 0;
        int coveredItems = 0;
        for (StrutrAapeMaterialsClient.MaterialRow target : targets) {
            String targetId = materialItemId(target);
            int count = Math.max(0, target.count());
            if (targetId.isBlank() || count <= 0) {
                continue;
            }
            int stored = Math.max(0, remainingStorageCounts.getOrDefault(targetId, 0));
            int covered = Math.min(count, stored);
            if (covered > 0) {
                remainingStorageCounts.put(targetId, stored - covered);
                coveredTargets++;
                coveredItems += covered;
                coveredRows.add(materialWithCount(target, covered));
            }
            int missing = count - covered;
            if (missing > 0) {
                missingRows.add(materialWithCount(target, missing));
            }
        }
        return new StorageCoverage(List.copyOf(missingRows), List.copyOf(coveredRows), coveredTargets, coveredItems);
    }

    /**
     * Sums total counts per lower-cased item id, skipping null or blank ids and non-positive
     * totals.
     */
    static Map<String, Integer> storageCounts(List<StorageRepository.InventoryRow> storageRows) {
        Map<String, Integer> counts = new HashMap<>();
        for (StorageRepository.InventoryRow row : storageRows) {
            if (row.item_id != null && !row.item_id.isBlank() && row.total_count > 0) {
                counts.merge(row.item_id.toLowerCase(Locale.ROOT), row.total_count, Integer::sum);
            }
        }
        return counts;
    }

    /**
     * Copies the row with a new count and recomputes full stacks and remainder, treating a
     * non-positive stack size as 1. For example, 70 with stack size 64 gives 1 stack and remainder
     * 6.
     */
    static StrutrAapeMaterialsClient.MaterialRow materialWithCount(StrutrAapeMaterialsClient.MaterialRow row, int count) {
        int maxStackSize = Math.max(1, row.maxStackSize());
        return new StrutrAapeMaterialsClient.MaterialRow(
                row.blockId(),
                row.itemId(),
                count,
                maxStackSize,
                count / maxStackSize,
                count % maxStackSize
        );
    }

    /**
     * Builds a row for an ingredient id, using the id as both block and item id and reading the
     * stack size from the item registry.
     */
    private static StrutrAapeMaterialsClient.MaterialRow materialRow(String itemId, int count) {
        int maxStackSize = Math.max(1, itemStack(itemId).getMaxStackSize());
        return new StrutrAapeMaterialsClient.MaterialRow(
                itemId,
                itemId,
                count,
                maxStackSize,
                count / maxStackSize,
                count % maxStackSize
        );
    }

    /**
     * Returns an empty stack when the id does not parse.
     */
    private static ItemStack itemStack(String itemId) {
        Identifier id = Identifier.tryParse(itemId);
        if (id == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.getValue(id);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static String itemId(ItemStack stack) {
        return stack.isEmpty() ? "" : itemId(stack.getItem());
    }

    private static String itemId(Item item) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        return id == null ? "" : id.toString();
    }

    /**
     * Lower-cases the id so it matches the keys built by storageCounts and combinedCounts.
     */
    private static String materialItemId(StrutrAapeMaterialsClient.MaterialRow row) {
        String itemId = row.itemId().isBlank() ? row.blockId() : row.itemId();
        return itemId.toLowerCase(Locale.ROOT);
    }

    /**
     * available is false only when the calculation could not run, and error then holds the reason.
     * storedTargets and storedItems come from the storage coverage step.
     */
    record CraftingMaterialsResult(
            boolean available,
            String error,
            List<StrutrAapeMaterialsClient.MaterialRow> rows,
            List<StrutrAapeMaterialsClient.MaterialRow> missingRows,
            int craftableTargets,
            int storedTargets,
            int storedItems
    ) {
    }

    /**
     * width and height follow recipeSize's conventions. storageScore is the stored count summed
     * over the ingredient entries.
     */
    record RecipeChoice(RecipeDisplayId recipeId, String resultId, int outputCount, List<String> ingredients, int width, int height, int storageScore) {
    }

    /**
     * rows holds each target's unmet remainder, and coveredRows holds the part that storage
     * supplies.
     */
    record StorageCoverage(
            List<StrutrAapeMaterialsClient.MaterialRow> rows,
            List<StrutrAapeMaterialsClient.MaterialRow> coveredRows,
            int coveredTargets,
            int coveredItems
    ) {
    }

    private record RecipeSize(int width, int height) {
    }
}
