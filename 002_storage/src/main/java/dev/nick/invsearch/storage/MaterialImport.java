/*
 * Runs a two-stage import on whatever thread calls it. materials(...) hands over the materials
 * result, then repeated tick(...) calls poll the inventory supplier until it reports a complete
 * inventory; only then does apply receive the materials and the counts. Every ending goes through
 * finish, which sets the shared finished flag and calls completion at most once. After finish or
 * cancel, every further call returns at once. valid is checked first on each call, and a false
 * result ends the import with a null failure before any error or timeout is reported.
 */
package dev.nick.invsearch.storage;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * One material import, driven from the client thread: it waits for the materials, then for a
 * complete inventory, applies both once and reports the end exactly once. A null failure means
 * success or a silent end (the import stopped being valid).
 */
final class MaterialImport<M, I> {
    /**
     * This wait is counted from startedAtNanos. Times are compared by subtracting one from the
     * other, which stays correct even if the nanosecond counter wraps.
     */
    private static final long MATERIALS_TIMEOUT_NANOS = 10_000_000_000L;
    /**
     * This wait is counted from materialsAtNanos, not from the start, so a slow materials reply
     * does not shorten the inventory wait.
     */
    private static final long INVENTORY_TIMEOUT_NANOS = 5_000_000_000L;

    private final long startedAtNanos;
    private final BooleanSupplier valid;
    private final Supplier<Inventory<I>> inventory;
    private final BiConsumer<M, I> apply;
    private final Consumer<Failure> completion;
    /**
     * This can legitimately be null while materialsReady is true, which is why readiness has its
     * own flag.
     */
    private M materials;
    private boolean materialsReady;
    private long materialsAtNanos;
    /**
     * Set by finish or cancel. Once it is true, neither apply nor completion is ever called again.
     */
    private boolean finished;

    MaterialImport(
            long startedAtNanos,
            BooleanSupplier valid,
            Supplier<Inventory<I>> inventory,
            BiConsumer<M, I> apply,
            Consumer<Failure> completion) {
        this.startedAtNanos = startedAtNanos;
        this.valid = valid;
        this.inventory = inventory;
        this.apply = apply;
        this.completion = completion;
    }

    /**
     * The checks run in a fixed order: finished, then valid, then error. So an import that is no
     * longer valid ends silently even if the reply carries an error, and a missing or failed reply
     * ends with reason MATERIALS.
     */
    void materials(M materials, boolean available, Throwable error, long nowNanos) {
        if (finished) {
            return;
        }
        if (!valid.getAsBoolean()) {
            finish(null);
            return;
        }
        if (error != null || !available) {
            finish(new Failure(Reason.MATERIALS, error));
            return;
        }
        this.materials = materials;
        materialsReady = true;
        materialsAtNanos = nowNanos;
        // Polling at once means an inventory that is already complete is applied now, without
        // waiting for the next tick.
        tick(nowNanos);
    }

    /**
     * Waits up to 10 s for the materials and then up to 5 s for the inventory to be complete
     * (backpack contents arrive later).
     */
    void tick(long nowNanos) {
        if (finished) {
            return;
        }
        if (!valid.getAsBoolean()) {
            finish(null);
            return;
        }
        if (!materialsReady) {
            // For example, with a start time of 0, a tick at 10_000_000_001 fails with MATERIALS
            // and no cause; at exactly 10_000_000_000 it is still waiting.
            if (nowNanos - startedAtNanos > MATERIALS_TIMEOUT_NANOS) {
                finish(new Failure(Reason.MATERIALS, null));
            }
            return;
        }
        Inventory<I> current;
        try {
            // The supplier is polled on every tick, so apply gets the latest counts. If it throws,
            // the exception becomes the INVENTORY cause.
            current = inventory.get();
        } catch (RuntimeException error) {
            finish(new Failure(Reason.INVENTORY, error));
            return;
        }
        // A null or unavailable inventory fails at once, while an incomplete one is waited for.
        if (current == null || !current.available()) {
            finish(new Failure(Reason.INVENTORY, null));
            return;
        }
        if (!current.complete()) {
            if (nowNanos - materialsAtNanos > INVENTORY_TIMEOUT_NANOS) {
                finish(new Failure(Reason.INVENTORY, null));
            }
            return;
        }
        try {
            // Both outcomes after this call reach finish, so apply runs at most once.
            apply.accept(materials, current.counts());
        } catch (RuntimeException error) {
            finish(new Failure(Reason.APPLY, error));
            return;
        }
        finish(null);
    }

    /**
     * Stops the import without calling the completion callback.
     */
    void cancel() {
        finished = true;
    }

    private void finish(Failure failure) {
        if (finished) {
            return;
        }
        // The flag is set before the callback runs, so a completion that calls back into materials
        // or tick returns at once instead of finishing a second time.
        finished = true;
        completion.accept(failure);
    }

    /**
     * counts reaches apply only when available and complete are both true.
     */
    record Inventory<I>(I counts, boolean complete, boolean available) {
    }

    record Failure(Reason reason, Throwable cause) {
    }

    enum Reason {
        MATERIALS,
        INVENTORY,
        APPLY
    }
}
