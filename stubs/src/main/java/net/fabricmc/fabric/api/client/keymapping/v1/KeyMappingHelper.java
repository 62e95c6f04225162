// Stand-in (stubs/) for the Fabric API's KeyMappingHelper: registering adds the mapping to the game's mappings (KeyMapping.ALL) and hands it back.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Repeats are ignored here; Fabric throws on duplicates.
        if (!KeyMapping.ALL.contains(mapping)) {
            KeyMapping.ALL.add(mapping);
        }
        return mapping;
    }
}
