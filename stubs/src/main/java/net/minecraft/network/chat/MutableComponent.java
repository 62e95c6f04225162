// Stand-in (stubs/) for the game's MutableComponent (literal or translatable text with style and siblings).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** Stand-in: the literal text, or null for a translatable component. */
    public String literalText() {
        return text;
    }

    /** Stand-in: the translation key, or null for a literal component. */
    public String translationKey() {
        return key;
    }

    /** Stand-in: the arguments of a translatable component. */
    public Object[] translationArgs() {
        return args.clone();
    }

    /** Stand-in: the text of this component alone, without its siblings. */
    public String ownText() {
        return text != null ? text : Lang.format(key, args);
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder(ownText());
        for (Component sibling : siblings) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        // Unlike the game, which hands back its own list, this view is read-only, so adding to it
        // throws UnsupportedOperationException; use append.
        return Collections.unmodifiableList(siblings);
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    /**
     * Every formatting becomes the colour through Style.applyFormat, so BOLD or RESET is stored as
     * a colour instead of setting bold or clearing the style as the game does.
     */
    public MutableComponent withStyle(ChatFormatting formatting) {
        style = style.applyFormat(formatting);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component && Objects.equals(text, component.text) && Objects.equals(key, component.key)
                && Arrays.equals(args, component.args) && style.equals(component.style) && siblings.equals(component.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        return (text != null ? "literal{" + text + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}")
                + (style.isEmpty() ? "" : "[style=" + style + "]") + (siblings.isEmpty() ? "" : "[siblings=" + siblings + "]");
    }
}
