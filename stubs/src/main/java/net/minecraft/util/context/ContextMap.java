// Stand-in (stubs/) for the game's ContextMap: the context slot displays are resolved in (the stand-in displays read nothing from it).
package net.minecraft.util.context;

public final class ContextMap {
}
