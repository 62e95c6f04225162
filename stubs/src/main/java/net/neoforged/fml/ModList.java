// Stand-in (stubs/) for the loader's ModList: only the members this project calls.
package net.neoforged.fml;

import java.util.Map;
import java.util.TreeMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, String> versions = new TreeMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return versions.containsKey(modId);
    }

    // Stand-in: the loader bridge records each loaded mod id with its version.
    public void add(String modId, String version) {
        versions.put(modId, version);
    }
}
