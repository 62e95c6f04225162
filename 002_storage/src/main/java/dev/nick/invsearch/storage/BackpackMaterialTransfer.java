/*
 * Plans and runs a short click sequence that moves part of a source slot's items into a
 * destination slot through the cursor. Each click records the source, destination and cursor
 * counts expected after it, and execute stops at the first click whose result differs. plan lifts
 * either the whole stack or half of it. It then drops single items into whichever slot needs fewer
 * single clicks and puts the rest down with one final click. Button 1 is used for the half pickup
 * and for single drops, and button 0 for whole-stack clicks.
 */
package dev.nick.invsearch.storage;

import java.util.ArrayList;
import java.util.List;

final class BackpackMaterialTransfer {
    static final int MAX_CLICKS = 66;

    private BackpackMaterialTransfer() {}

    static List<Click> plan(
            int sourceCount,
            int destinationCount,
            int stackLimit,
            int capacity,
            int wanted) {
        if (sourceCount <= 0
                || destinationCount < 0
                || stackLimit <= 0
                || capacity <= 0
                || wanted <= 0) {
            return List.of();
        }

        int fullPickup = Math.min(sourceCount, stackLimit);
        // Half rounded up, so a stack of 5 gives 3.
        int halfPickup = fullPickup / 2 + fullPickup % 2;
        int amount = Math.min(wanted, capacity);
        // Example: source 10, limit 64, capacity 64, wanted 4. The full pickup is 10 and the half
        // pickup 5, which is enough, so pickup=5, amount=4 and excess=1. One single goes back to
        // the source (source 6, cursor 4), then one click on the destination puts down 4: three
        // clicks in all.
        boolean useHalf = fullPickup > amount && halfPickup > 0;
        int pickup = useHalf ? halfPickup : fullPickup;
        amount = Math.min(amount, pickup);
        int excess = pickup - amount;
        int singles = Math.min(amount, excess);

        // The plan is one pickup, the single clicks, then one final click, so its length is
        // singles+2 and must fit MAX_CLICKS.
        if (singles + 2 > MAX_CLICKS) {
            return List.of();
        }

        var clicks = new ArrayList<Click>();
        int source = sourceCount - pickup;
        int destination = destinationCount;
        int cursor = pickup;
        clicks.add(new Click(true, useHalf ? 1 : 0, new Counts(source, destination, cursor)));

        // Drops whichever count is smaller one by one (amount into the destination or the excess
        // back to the source), then puts the remaining cursor stack on the other slot.
        if (amount <= excess) {
            for (int i = 0; i < amount; i++) {
                destination++;
                cursor--;
                clicks.add(new Click(false, 1, new Counts(source, destination, cursor)));
            }
            source += cursor;
            cursor = 0;
            clicks.add(new Click(true, 0, new Counts(source, destination, cursor)));
        } else {
            for (int i = 0; i < excess; i++) {
                source++;
                cursor--;
                clicks.add(new Click(true, 1, new Counts(source, destination, cursor)));
            }
            destination += cursor;
            cursor = 0;
            clicks.add(new Click(false, 0, new Counts(source, destination, cursor)));
        }

        return List.copyOf(clicks);
    }

    /**
     * Returns false at the first mismatch. Clicks already sent are not undone.
     */
    static boolean execute(List<Click> clicks, Port port) {
        for (var click : clicks) {
            port.click(click.source(), click.button());
            if (!port.matches(click.expected())) {
                return false;
            }
        }
        return true;
    }

    record Counts(int source, int destination, int cursor) {}

    record Click(boolean source, int button, Counts expected) {}

    interface Port {
        void click(boolean source, int button);

        boolean matches(Counts expected);
    }
}
