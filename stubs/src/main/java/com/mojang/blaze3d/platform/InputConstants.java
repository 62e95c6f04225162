// Stand-in (stubs/) for the game's key constants: the unknown key and a key-held query the launcher drives.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(-1);
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    private InputConstants() {
    }

    public static boolean isKeyDown(int key) {
        return HELD.contains(key);
    }

    /** Stand-in: the launcher holds or releases a key (project key codes, e.g. 224 left ctrl, 225 left shift). */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }

    public static final class Key {
        private final int value;

        public Key(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
