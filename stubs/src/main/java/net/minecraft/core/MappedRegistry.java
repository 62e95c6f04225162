// Stand-in (stubs/) for the game's MappedRegistry: a registry that makes an entry for any id it is given.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Function<Identifier, T> factory;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    /** The factory makes the value of an id not registered yet (null: unknown ids stay unknown). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Function<Identifier, T> factory) {
        this.key = key;
        this.factory = factory;
    }

    /** Stand-in: registers a value under an id (replacing nothing: an id already known keeps its value). */
    public synchronized T register(Identifier id, T value) {
        Holder.Reference<T> existing = byId.get(id);
        if (existing != null) {
            // A second value for a known id is silently dropped and the first returned, while the
            // game's registry throws on a duplicate id.
            return existing.value();
        }
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return value;
    }

    private Holder.Reference<T> holder(Identifier id) {
        if (id == null) {
            return null;
        }
        Holder.Reference<T> holder;
        synchronized (this) {
            holder = byId.get(id);
        }
        if (holder != null || factory == null) {
            return holder;
        }
        // Made outside the lock: a factory may look up other registries.
        T made = factory.apply(id);
        if (made == null) {
            return null;
        }
        register(id, made);
        synchronized (this) {
            return byId.get(id);
        }
    }

    @Override
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = holder(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public boolean containsKey(Identifier id) {
        return holder(id) != null;
    }

    @Override
    public synchronized Set<Identifier> keySet() {
        return new LinkedHashSet<>(byId.keySet());
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(holder(id));
    }

    @Override
    public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }
}
