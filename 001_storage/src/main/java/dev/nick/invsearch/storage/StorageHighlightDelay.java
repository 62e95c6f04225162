/*
 * Records, per screen object, the time it was first checked, so highlighting can wait until a
 * delay has passed. Weak keys let screens that are no longer referenced drop out.
 */
package dev.nick.invsearch.storage;

import java.util.Map;
import java.util.WeakHashMap;

final class StorageHighlightDelay {
    private static final Map<Object, Long> SCREEN_OPENED_AT_NANOS = new WeakHashMap<>();

    private StorageHighlightDelay() {
    }

    static boolean elapsed(Object screen, int delayMillis) {
        if (screen == null || delayMillis <= 0) {
            return true;
        }

        long now = System.nanoTime();
        synchronized (SCREEN_OPENED_AT_NANOS) {
            // The first call for a screen stores the current time, so with a positive delay it
            // returns false.
            long openedAt = SCREEN_OPENED_AT_NANOS.computeIfAbsent(screen, ignored -> now);
            return now - openedAt >= delayMillis * 1_000_000L;
        }
    }
}
