// Stand-in (stubs/) for the game's DefaultedRegistry: a Registry type, nothing more is called.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
