// Stand-in (stubs/) for the game's BlockItem: an item placing the block of the same id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    public BlockItem(Identifier id) {
        super(id);
    }

    public Block getBlock() {
        // This is a same-id lookup, while the game's BlockItem stores its block.
        return BuiltInRegistries.BLOCK.getValue(id());
    }
}
