// Stand-in (stubs/) for the game's ChatFormatting (text colours): only the members this project calls.
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
    BLACK,
    DARK_BLUE,
    DARK_GREEN,
    DARK_AQUA,
    DARK_RED,
    DARK_PURPLE,
    GOLD,
    GRAY,
    DARK_GRAY,
    BLUE,
    GREEN,
    AQUA,
    RED,
    LIGHT_PURPLE,
    YELLOW,
    WHITE;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Null for an unknown name. */
    public static ChatFormatting getByName(String name) {
        for (ChatFormatting formatting : values()) {
            if (formatting.getName().equals(name)) {
                return formatting;
            }
        }
        return null;
    }
}
