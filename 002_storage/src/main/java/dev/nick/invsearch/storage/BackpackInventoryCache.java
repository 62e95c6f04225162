/*
 * Caches backpack contents per UUID for a single session, and throttles requests for contents both
 * globally and per backpack. Call begin first on each pass: when the session object differs by
 * identity, every entry and the global timer are reset. snapshot decodes lazily and only when the
 * token object changes. live stores a pushed value as confirmed. complete reports whether every
 * carried id has confirmed contents. request and requestNext space out fetches, and retain drops
 * ids that are no longer carried.
 */
package dev.nick.invsearch.storage;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

final class BackpackInventoryCache<T> {
    /**
     * Per-backpack spacing between requests: 5 seconds in nanoseconds.
     */
    static final long REQUEST_INTERVAL_NS = 5_000_000_000L;
    /**
     * Minimum spacing between any two requests: 0.5 seconds in nanoseconds.
     */
    static final long GLOBAL_INTERVAL_NS = 500_000_000L;

    private final Map<UUID, Entry<T>> entries = new HashMap<>();
    private WeakReference<Object> session = new WeakReference<>(null);
    private long nextRequest = Long.MIN_VALUE;

    void begin(Object currentSession) {
        if (session.get() != currentSession) {
            entries.clear();
            nextRequest = Long.MIN_VALUE;
            session = new WeakReference<>(currentSession);
        }
    }

    /**
     * Decodes again only when no value exists yet or the token is a different object (an identity
     * check). A null token gives a decoded but unconfirmed entry, so complete stays false for that
     * id.
     */
    T snapshot(UUID id, Object token, Supplier<T> decode) {
        var entry = entries.computeIfAbsent(id, ignored -> new Entry<>());
        if (!entry.decoded || entry.token != token) {
            entry.value = decode.get();
            entry.token = token;
            entry.decoded = true;
            entry.confirmed = token != null;
        }
        return entry.value;
    }

    void live(UUID id, Object token, T value) {
        var entry = entries.computeIfAbsent(id, ignored -> new Entry<>());
        entry.token = token;
        entry.value = value;
        entry.decoded = true;
        entry.confirmed = true;
        entry.nextRequest = Long.MIN_VALUE;
    }

    boolean complete(Set<UUID> carried) {
        return carried.stream().allMatch(id -> {
            var entry = entries.get(id);
            return entry != null && entry.confirmed;
        });
    }

    /**
     * Example: a request for A at now=0 sets the global gate to 0.5 s and A's gate to 5 s. A
     * request for B at 0.3 s is refused by the global gate. A request for A at 1 s is refused by
     * A's own gate.
     */
    boolean request(UUID id, long now) {
        var entry = entries.computeIfAbsent(id, ignored -> new Entry<>());
        if (now < nextRequest || now < entry.nextRequest) {
            return false;
        }
        nextRequest = now + GLOBAL_INTERVAL_NS;
        entry.nextRequest = now + REQUEST_INTERVAL_NS;
        return true;
    }

    /**
     * Picks the candidate whose own gate opens earliest and asks request only for that id. If it
     * is throttled, the result is empty and no other candidate is tried.
     */
    Optional<UUID> requestNext(Set<UUID> candidates, long now) {
        return candidates.stream()
                .min(Comparator.comparingLong(id -> entries.get(id).nextRequest))
                .filter(id -> request(id, now));
    }

    void retain(Set<UUID> carried) {
        entries.keySet().retainAll(carried);
    }

    private static final class Entry<T> {
        Object token;
        T value;
        boolean decoded;
        boolean confirmed;
        long nextRequest = Long.MIN_VALUE;
    }
}
