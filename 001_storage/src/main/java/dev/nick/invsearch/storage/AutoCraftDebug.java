/*
 * Formats auto-craft diagnostics as short strings and prints them to standard output under a fixed
 * bracketed prefix naming the area. The formatters render material rows, a chosen recipe, and a
 * per-item have/need tally as compact text. Each formatter returns a placeholder for null or empty
 * input instead of failing.
 */
package dev.nick.invsearch.storage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AutoCraftDebug {
    private AutoCraftDebug() {
    }

    static void log(String area, String message) {
        System.out.println("[InvSearch][AutoCraft][" + area + "] " + message);
    }

    /**
     * Lists at most limit rows as "id xcount", treating a negative limit as zero, and sums up the
     * rest. For example, five rows with limit 2 give "[a x1, b x2, +3 more]".
     */
    static String rows(List<StrutrAapeMaterialsClient.MaterialRow> rows, int limit) {
        if (rows == null || rows.isEmpty()) {
            return "[]";
        }
        StringBuilder out = new StringBuilder("[");
        int count = Math.min(Math.max(0, limit), rows.size());
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                out.append(", ");
            }
            StrutrAapeMaterialsClient.MaterialRow row = rows.get(i);
            out.append(materialId(row))
                    .append(" x")
                    .append(row.count());
        }
        if (rows.size() > count) {
            out.append(", +")
                    .append(rows.size() - count)
                    .append(" more");
        }
        return out.append("]").toString();
    }

    static String recipe(NeededCraftingMaterials.RecipeChoice recipe) {
        if (recipe == null) {
            return "null";
        }
        return recipe.resultId()
                + " x"
                + recipe.outputCount()
                + " ingredients="
                + recipe.ingredients()
                + " size="
                + recipe.width()
                + "x"
                + recipe.height()
                + " id="
                + recipe.recipeId().index();
    }

    /**
     * Tallies how often each id repeats in itemIds, keeping first-seen order, and prints each one
     * as have/need. For example, ids [plank, plank, stick] with counts {plank=5} give "{plank=5/2,
     * stick=0/1}".
     */
    static String countsFor(List<String> itemIds, Map<String, Integer> counts) {
        Map<String, Integer> needed = new LinkedHashMap<>();
        itemIds.forEach(id -> needed.merge(id, 1, Integer::sum));
        StringBuilder out = new StringBuilder("{");
        int index = 0;
        for (Map.Entry<String, Integer> entry : needed.entrySet()) {
            if (index++ > 0) {
                out.append(", ");
            }
            out.append(entry.getKey())
                    .append("=")
                    .append(counts.getOrDefault(entry.getKey(), 0))
                    .append("/")
                    .append(entry.getValue());
        }
        return out.append("}").toString();
    }

    /**
     * Uses the block id when the item id is blank, and returns an empty string for a null row.
     */
    static String materialId(StrutrAapeMaterialsClient.MaterialRow row) {
        if (row == null) {
            return "";
        }
        return row.itemId().isBlank() ? row.blockId() : row.itemId();
    }
}
