// Stand-in (stubs/) for the loader's player interaction events: only the members this project calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class PlayerInteractEvent extends Event {
    private final Player player;
    private final Level level;
    private final BlockPos pos;

    protected PlayerInteractEvent(Player player, Level level, BlockPos pos) {
        this.player = player;
        this.level = level;
        this.pos = pos;
    }

    public Player getEntity() {
        return player;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    // Posted when the player right-clicks a block, before the block reacts.
    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(Player player, Level level, BlockPos pos) {
            super(player, level, pos);
        }
    }
}
