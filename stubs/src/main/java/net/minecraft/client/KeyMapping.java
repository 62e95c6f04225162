// Stand-in (stubs/) for the game's KeyMapping: a named key with queued clicks and a held state.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** Stand-in: the mappings registered with the game through the loader, so the launcher can press one by name. */
    public static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int defaultKey;
    private int clickCount;
    private boolean down;

    /**
     * The category is dropped and the mapping is not added to ALL here, unlike the game, whose
     * constructor registers every mapping.
     */
    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = keyCode;
    }

    public String getName() {
        return name;
    }

    public int getDefaultKey() {
        return defaultKey;
    }

    public synchronized boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public synchronized boolean isDown() {
        return down;
    }

    /** Stand-in: the key goes down, queueing one click; it stays down until release(). */
    public synchronized void press() {
        clickCount++;
        down = true;
    }

    /** Stand-in: the key comes up. */
    public synchronized void release() {
        down = false;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
