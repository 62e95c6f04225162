// Stand-in (stubs/) for the game's DataComponentPatch (components set or removed on a stack) with its JSON codec.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    /** A JSON object: component id -> value, "!id" -> {} for a removal. */
    public static final Codec<DataComponentPatch> CODEC = Codec.of(DataComponentPatch::encode, DataComponentPatch::decode);
    private final Map<DataComponentType<?>, Optional<?>> map;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /** Every change: a present value sets the component, an empty one removes it. */
    public Map<DataComponentType<?>, Optional<?>> entrySet() {
        // The game's entrySet gives a set of map entries; this stub gives the map itself.
        return map;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static JsonElement encode(DataComponentPatch patch) {
        JsonObject json = new JsonObject();
        patch.map.forEach((type, value) -> {
            if (value.isPresent()) {
                json.add(type.id().toString(), ((Codec) type.codec()).toJson(value.get()));
            } else {
                json.add("!" + type.id(), new JsonObject());
            }
        });
        return json;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static DataComponentPatch decode(JsonElement json) {
        Builder builder = builder();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            boolean removal = entry.getKey().startsWith("!");
            DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(removal ? entry.getKey().substring(1) : entry.getKey()));
            if (removal) {
                builder.remove(type);
            } else {
                builder.set(type, type.codec().fromJson(entry.getValue()));
            }
        }
        return builder.build();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPatch patch && map.equals(patch.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(", ", "{", "}");
        map.forEach((type, value) -> joiner.add(value.isPresent() ? type + "=>" + value.get() : "!" + type));
        return joiner.toString();
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public Builder remove(DataComponentType<?> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(map);
        }
    }
}
