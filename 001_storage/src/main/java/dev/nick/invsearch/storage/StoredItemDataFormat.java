/*
 * Turns Gson JSON into one canonical string and derives a short SHA-256 digest from that string.
 * `canonical` walks the tree recursively through `append`, which writes into a single shared
 * StringBuilder. The walk rejects nulls, non-finite numbers and overly deep nesting, so only
 * well-defined data is ever hashed. `digest` hashes the UTF-8 bytes of the canonical text, so two
 * objects with equal content always get the same digest, whatever their key order.
 */
package dev.nick.invsearch.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Canonical text and digests of item component JSON. The text has no whitespace and object keys
 * in sorted order, so equal data always gives the same string.
 */
final class StoredItemDataFormat {
    /**
     * Depth is 0 at the root and is checked before each element is handled, so an element at depth
     * 128 is written and one at depth 129 throws.
     */
    private static final int MAX_DEPTH = 128;
    /**
     * Sixteen hex digits are the first 8 of the 32 hash bytes.
     */
    private static final int DIGEST_HEX_LENGTH = 16;

    private StoredItemDataFormat() {
    }

    /**
     * Throws IllegalArgumentException for null values, non-finite numbers and nesting deeper than
     * 128 levels.
     */
    static String canonical(JsonElement json) {
        StringBuilder text = new StringBuilder();
        // The whole tree goes into this one builder, so a thrown exception discards any partial
        // text.
        append(text, json, 0);
        return text.toString();
    }

    /**
     * The first 16 lowercase hex digits of the SHA-256 of the canonical text.
     */
    static String digest(JsonObject identity) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(canonical(identity == null ? new JsonObject() : identity).getBytes(StandardCharsets.UTF_8));
            // HexFormat.of() writes lowercase digits, 64 of them for SHA-256, and only the first
            // 16 are kept.
            return HexFormat.of().formatHex(hash).substring(0, DIGEST_HEX_LENGTH);
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this path is not expected in practice.
            throw new IllegalStateException("SHA-256 is not available.", error);
        }
    }

    private static void append(StringBuilder text, JsonElement json, int depth) {
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("Item data is nested too deeply.");
        }
        if (json == null || json.isJsonNull()) {
            throw new IllegalArgumentException("Item data holds a null value.");
        }
        if (json.isJsonObject()) {
            // The entries are copied before sorting. Keys compare by String order, which is UTF-16
            // code unit order, so "B" sorts before "a".
            List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(json.getAsJsonObject().entrySet());
            entries.sort(Map.Entry.comparingByKey());
            text.append('{');
            for (int index = 0; index < entries.size(); index++) {
                if (index > 0) {
                    text.append(',');
                }
                // The key goes through JsonPrimitive so that it is quoted and escaped exactly like
                // a string value.
                text.append(new JsonPrimitive(entries.get(index).getKey())).append(':');
                append(text, entries.get(index).getValue(), depth + 1);
            }
            text.append('}');
        } else if (json.isJsonArray()) {
            text.append('[');
            for (int index = 0; index < json.getAsJsonArray().size(); index++) {
                if (index > 0) {
                    text.append(',');
                }
                append(text, json.getAsJsonArray().get(index), depth + 1);
            }
            text.append(']');
        } else {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            // Besides NaN built in code, a parsed literal such as 1e400 reads as Infinity through
            // getAsDouble and is rejected here.
            if (primitive.isNumber() && !Double.isFinite(primitive.getAsDouble())) {
                throw new IllegalArgumentException("Item data holds a non-finite number.");
            }
            // toString writes JSON: strings quoted and escaped, numbers and booleans as they are.
            text.append(primitive);
        }
    }
}
