// Stand-in (stubs/) for the game's ItemFrame: hangs on a block face and shows an item.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class ItemFrame extends Entity {
    private final BlockPos pos;
    private final Direction direction;
    private ItemStack item = ItemStack.EMPTY;

    /** Stand-in: a frame in the block space pos, facing direction (away from the block it hangs on). */
    public ItemFrame(BlockPos pos, Direction direction) {
        this.pos = pos;
        this.direction = direction;
        setPos(pos.getX() + 0.5 - direction.getStepX() * 0.4375, pos.getY() + 0.5 - direction.getStepY() * 0.4375,
                pos.getZ() + 0.5 - direction.getStepZ() * 0.4375);
    }

    public Direction getDirection() {
        return direction;
    }

    public BlockPos getPos() {
        return pos;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        // Keeps the stack as given, count and all; the game stores a one-item copy.
        this.item = item == null ? ItemStack.EMPTY : item;
    }
}
