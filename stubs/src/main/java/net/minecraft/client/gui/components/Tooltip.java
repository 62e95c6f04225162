// Stand-in (stubs/) for the game's widget tooltip: one text.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    /** Stand-in: the tooltip's text. */
    public Component message() {
        return message;
    }
}
