/*
 * Queries key state through reflection, so the same call works whether InputConstants.isKeyDown
 * takes a key code alone or a window plus a key code. Also holds fixed key and mouse codes.
 */
package dev.nick.invsearch.storage;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;

final class StorageInput {
    private static final Method IS_KEY_DOWN = findIsKeyDown();

    static final int KEY_I = 12;
    static final int KEY_BACKSPACE = 42;
    static final int KEY_ESCAPE = 41;
    static final int KEY_ENTER = 40;
    static final int KEY_NUMPAD_ENTER = 88;
    static final int KEY_LEFT_CONTROL = 224;
    static final int KEY_RIGHT_CONTROL = 228;
    static final int KEY_LEFT_ALT = 226;
    static final int KEY_RIGHT_ALT = 230;
    static final int MOUSE_BUTTON_LEFT = 1;
    static final int MOUSE_BUTTON_RIGHT = 3;
    static final int KEY_UNKNOWN = InputConstants.UNKNOWN.getValue();

    private StorageInput() {
    }

    /**
     * Chooses the argument list by the found method's parameter count; with no method found or a
     * failed invocation, the key reads as up.
     */
    static boolean isKeyDown(int key) {
        if (IS_KEY_DOWN == null) {
            return false;
        }
        try {
            if (IS_KEY_DOWN.getParameterCount() == 1) {
                return (boolean) IS_KEY_DOWN.invoke(null, key);
            }
            return (boolean) IS_KEY_DOWN.invoke(null, Minecraft.getInstance().getWindow(), key);
        } catch (ReflectiveOperationException error) {
            return false;
        }
    }

    /**
     * Returns the first public method with this name, without checking its signature.
     */
    private static Method findIsKeyDown() {
        for (Method method : InputConstants.class.getMethods()) {
            if (method.getName().equals("isKeyDown")) {
                return method;
            }
        }
        return null;
    }
}
