/*
 * Works out how an order should change so that it covers required materials the inventory lacks,
 * limited by the stock on hand. For each required id, missing = required − inventory and quantity
 * = min(missing, stock). The increase over what is already ordered becomes an addition, and any
 * part of missing that stock cannot cover is unavailable. Counts below zero are read as zero, and
 * the result maps keep the iteration order of required.
 */
package dev.nick.invsearch.storage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class CreateMaterialRequest {
    private CreateMaterialRequest() {}

    static Plan plan(
            Map<String, Integer> required,
            Map<String, Integer> inventory,
            Map<String, Integer> stock,
            Map<String, Integer> ordered) {
        var additions = new LinkedHashMap<String, Integer>();
        var quantities = new LinkedHashMap<String, Integer>();
        var unavailable = new LinkedHashMap<String, Integer>();
        // Summed as a long so that many large per-id counts cannot overflow.
        long needed = 0;
        boolean changed = false;

        for (var entry : required.entrySet()) {
            String id = entry.getKey();
            // Example: required 10, inventory 3, stock 5, ordered 2 gives missing 7, quantity 5,
            // toAdd 3, unavailable 2 and changed=true.
            int missing = Math.max(0, entry.getValue() - positiveCount(inventory, id));
            needed += missing;
            int inCart = positiveCount(ordered, id);
            int quantity = Math.min(missing, positiveCount(stock, id));
            quantities.put(id, quantity);
            // Also true when the quantity is lower than what is already ordered (ordered 8,
            // quantity 5), a change that additions does not show.
            changed |= quantity != inCart;
            int toAdd = Math.max(0, quantity - inCart);
            if (toAdd > 0) {
                additions.put(id, toAdd);
            }
            if (missing > quantity) {
                unavailable.put(id, missing - quantity);
            }
        }

        return new Plan(
                Collections.unmodifiableMap(quantities),
                Collections.unmodifiableMap(additions),
                Collections.unmodifiableMap(unavailable),
                needed,
                changed);
    }

    private static int positiveCount(Map<String, Integer> counts, String id) {
        return Math.max(0, counts.getOrDefault(id, 0));
    }

    record Plan(
            Map<String, Integer> quantities,
            Map<String, Integer> additions,
            Map<String, Integer> unavailable,
            long needed,
            boolean changed) {
        long addedCount() {
            return additions.values().stream().mapToLong(Integer::longValue).sum();
        }

        long requestedCount() {
            return quantities.values().stream().mapToLong(Integer::longValue).sum();
        }
    }
}
