// Stand-in (stubs/) for the game's key constants: the unknown key and a key-held query (no key is ever held).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {
    }

    public static boolean isKeyDown(int key) {
        return false;
    }

    /**
     * This Key holds only the code, while the game's Key also carries an input type and a name.
     */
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
