/*
 * Turns a list of needed-material rows into one needed count per item id, merging duplicates with
 * an addition that saturates instead of overflowing. The result's key order follows the rows, so
 * callers that list items keep the order they were given.
 */
package dev.nick.invsearch.storage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MaterialRequirements {
    private MaterialRequirements() {
    }

    /**
     * Needed count per item id, in first-seen order. A blank item id falls back to the block id;
     * rows without an id or with a count of 0 or less are skipped, and repeated ids are summed.
     */
    static Map<String, Integer> counts(List<StrutrAapeMaterialsClient.MaterialRow> rows) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (rows == null) {
            return counts;
        }
        for (StrutrAapeMaterialsClient.MaterialRow row : rows) {
            if (row == null || row.count() <= 0) {
                continue;
            }
            String id = row.itemId() == null || row.itemId().isBlank() ? row.blockId() : row.itemId();
            if (id != null && !id.isBlank()) {
                // Keys are trimmed and lower-cased, so rows " Minecraft:Stone" x10 and
                // "minecraft:stone" x5 become one entry "minecraft:stone" -> 15.
                counts.merge(id.trim().toLowerCase(Locale.ROOT), row.count(), MaterialRequirements::addCounts);
            }
        }
        return counts;
    }

    /**
     * Adds two item counts, stopping at Integer.MAX_VALUE instead of wrapping and never going
     * below 0.
     */
    static int addCounts(int a, int b) {
        // The sum is taken in long so it cannot wrap: MAX_VALUE + 5 gives 2147483652, which min
        // cuts back to 2147483647; -10 + 3 gives -7, which max raises to 0. counts() only passes
        // positive values, so there only the upper bound applies.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (long) a + b));
    }
}
