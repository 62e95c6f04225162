// Stand-in (stubs/) for the game's window: only the GUI-scaled size (640 x 360).
package com.mojang.blaze3d.platform;

public class Window {
    public int getGuiScaledWidth() {
        return 640;
    }

    public int getGuiScaledHeight() {
        return 360;
    }
}
