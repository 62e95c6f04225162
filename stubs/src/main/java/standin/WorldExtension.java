// Launcher hook (stubs/) for stand-ins of other mods: their blocks and items in the world file (found with ServiceLoader).
package standin;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface WorldExtension {
    /** A block entry of the world file (level: its dimension's level); true when this extension set it up there. */
    default boolean loadBlock(Level level, String id, BlockPos pos, JsonObject block) {
        return false;
    }

    /** The player used the block at pos (after the loader's use event); true when this extension opened its screen. */
    default boolean useBlock(String id, BlockPos pos) {
        return false;
    }

    /** The player used the stack in the main hand; true when handled. */
    default boolean useItem(ItemStack stack) {
        return false;
    }
}
