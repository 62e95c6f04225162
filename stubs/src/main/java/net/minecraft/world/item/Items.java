// Stand-in (stubs/) for the game's Items constants: only those this project names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = get("air");
    public static final Item PAPER = get("paper");
    public static final Item HOPPER = get("hopper");
    public static final Item BARRIER = get("barrier");

    private Items() {
    }

    private static Item get(String path) {
        return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(path));
    }
}
