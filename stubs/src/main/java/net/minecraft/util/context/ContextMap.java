// Stand-in (stubs/) for the game's ContextMap: named values (here the level) that slot displays may read.
package net.minecraft.util.context;

import java.util.Map;

public final class ContextMap {
    private final Map<String, Object> values;

    public ContextMap(Map<String, Object> values) {
        this.values = Map.copyOf(values);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
