// Stand-in (stubs/) for the game's chat Component: only the members this project calls.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** Text looked up in the en_us lang files on the classpath; a missing key shows the key. */
    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args.clone());
    }

    /** The plain text of this component and all its siblings. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();
}
