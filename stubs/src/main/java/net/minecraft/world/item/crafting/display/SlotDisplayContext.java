// Stand-in (stubs/) for the game's SlotDisplayContext: builds the context slot displays are resolved in.
package net.minecraft.world.item.crafting.display;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.Level;

public class SlotDisplayContext {
    /**
     * Returns an empty map; the game's fills in fuel values and registries.
     */
    public static ContextMap fromLevel(Level level) {
        return new ContextMap();
    }
}
