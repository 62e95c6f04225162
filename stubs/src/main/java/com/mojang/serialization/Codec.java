// Stand-in (stubs/) for the serialization library's Codec: encodes to and parses from gson JSON (JsonOps only).
package com.mojang.serialization;

import java.util.function.Function;

import com.google.gson.JsonElement;

public interface Codec<A> {
    /** Stand-in: the value as JSON; throws on a value it cannot encode. */
    JsonElement toJson(A value);

    /** Stand-in: the value read from JSON; throws on JSON it cannot read. */
    A fromJson(JsonElement json);

    @SuppressWarnings("unchecked")
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        // Only JsonOps.INSTANCE works here; the real library encodes with any DynamicOps.
        if (ops != JsonOps.INSTANCE) {
            return DataResult.error(() -> "Only JsonOps is supported");
        }
        try {
            return DataResult.success((T) toJson(input));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Could not encode " + input + ": " + e.getMessage());
        }
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        if (ops != JsonOps.INSTANCE || !(input instanceof JsonElement json)) {
            return DataResult.error(() -> "Only JsonOps is supported");
        }
        try {
            return DataResult.success(fromJson(json));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Could not parse " + input + ": " + e.getMessage());
        }
    }

    /**
     * The real Codec.of takes an Encoder and a Decoder, not two JSON functions.
     */
    static <A> Codec<A> of(Function<A, JsonElement> encoder, Function<JsonElement, A> decoder) {
        return new Codec<>() {
            @Override
            public JsonElement toJson(A value) {
                return encoder.apply(value);
            }

            @Override
            public A fromJson(JsonElement json) {
                return decoder.apply(json);
            }
        };
    }
}
