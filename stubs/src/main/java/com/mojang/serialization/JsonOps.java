// Stand-in (stubs/) for the serialization library's JsonOps: the gson JSON format for Codec.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public final class JsonOps implements DynamicOps<JsonElement> {
    /**
     * Only INSTANCE here; the real class also offers COMPRESSED.
     */
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }
}
