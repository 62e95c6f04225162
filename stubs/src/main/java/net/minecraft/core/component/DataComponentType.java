// Stand-in (stubs/) for the game's DataComponentType: an id and the JSON codec of its values.
package net.minecraft.core.component;


import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

public final class DataComponentType<T> {
    /** For component types this stand-in gives no own class: numbers, strings and booleans as Java values, the rest as JSON. */
    private static final Codec<Object> ANY = Codec.of(DataComponentType::anyToJson, DataComponentType::anyFromJson);
    private final Identifier id;
    private final Codec<T> codec;

    public DataComponentType(Identifier id, Codec<T> codec) {
        this.id = id;
        this.codec = codec;
    }

    /** A type whose values are plain JSON-like values (Integer, Double, String, Boolean or a JsonElement). */
    public static DataComponentType<Object> plain(Identifier id) {
        return new DataComponentType<>(id, ANY);
    }

    public Identifier id() {
        return id;
    }

    public Codec<T> codec() {
        return codec;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }

    private static JsonElement anyToJson(Object value) {
        return switch (value) {
            case JsonElement json -> json.deepCopy();
            case Number number -> new JsonPrimitive(number);
            case Boolean bool -> new JsonPrimitive(bool);
            case String text -> new JsonPrimitive(text);
            case Identifier identifier -> new JsonPrimitive(identifier.toString());
            default -> throw new IllegalArgumentException("Cannot encode " + value.getClass().getSimpleName());
        };
    }

    private static Object anyFromJson(JsonElement json) {
        if (json.isJsonPrimitive()) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isString()) {
                return primitive.getAsString();
            }
            double number = primitive.getAsDouble();
            return number == Math.rint(number) && Math.abs(number) <= Integer.MAX_VALUE ? (Object) (int) number : (Object) number;
        }
        return json.deepCopy();
    }
}
