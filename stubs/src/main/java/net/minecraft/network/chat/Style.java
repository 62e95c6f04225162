// Stand-in (stubs/) for the game's text Style (colour, underline, click event): only the members this project calls.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null);
    private final ChatFormatting color;
    private final Boolean underlined;
    private final ClickEvent clickEvent;

    private Style(ChatFormatting color, Boolean underlined, ClickEvent clickEvent) {
        this.color = color;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    /** Null when no colour is set. */
    public ChatFormatting getColor() {
        return color;
    }

    public boolean isUnderlined() {
        return Boolean.TRUE.equals(underlined);
    }

    /** Null when no click event is set. */
    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public boolean isEmpty() {
        return color == null && underlined == null && clickEvent == null;
    }

    public Style withColor(ChatFormatting color) {
        return new Style(color, underlined, clickEvent);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(color, underlined, clickEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, underlined, clickEvent);
    }

    public Style applyFormat(ChatFormatting formatting) {
        return withColor(formatting);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style style && color == style.color && Objects.equals(underlined, style.underlined) && Objects.equals(clickEvent, style.clickEvent);
    }

    @Override
    public int hashCode() {
        // By colour name, not enum identity, so item hashes stay the same from run to run.
        return Objects.hash(color == null ? null : color.name(), underlined, clickEvent);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", underlined=" + underlined + ", clickEvent=" + clickEvent + "}";
    }
}
