// Stand-in (stubs/) for the game's Registry: only the members this project calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

public interface Registry<T> {
    /** Null when the value was never registered. */
    Identifier getKey(T value);

    /** The entry for the id; the stand-in registries make an entry for any id they are asked for. */
    T getValue(Identifier id);

    boolean containsKey(Identifier id);

    /** Every id that has an entry so far. */
    Set<Identifier> keySet();

    Optional<Holder.Reference<T>> get(Identifier id);

    /** The registered holder of a value, or a direct holder if it is not registered. */
    Holder<T> wrapAsHolder(T value);
}
