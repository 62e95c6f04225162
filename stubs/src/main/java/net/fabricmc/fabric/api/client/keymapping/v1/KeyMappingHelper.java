// Stand-in (stubs/) for the Fabric API's KeyMappingHelper: the game stand-in knows every key mapping once made (KeyMapping.ALL), so registering only hands it back.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        return mapping;
    }
}
