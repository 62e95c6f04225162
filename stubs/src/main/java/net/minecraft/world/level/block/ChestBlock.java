// Stand-in (stubs/) for the game's ChestBlock: chest type and facing, and the joined container of a double chest.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class ChestBlock extends Block {
    public static final EnumProperty<ChestType> TYPE = EnumProperty.create("type", ChestType.class);
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);

    public ChestBlock(Identifier id) {
        super(id);
    }

    @Override
    protected BlockState createDefaultState() {
        // The game's chest also has a WATERLOGGED property, absent here.
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        values.put(FACING, Direction.NORTH);
        values.put(TYPE, ChestType.SINGLE);
        return new BlockState(this, values);
    }

    /** The other half of a double chest: a LEFT half joins the block clockwise of its facing, a RIGHT half the one counter-clockwise. */
    public static BlockPos getConnectedBlockPos(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        return switch (state.getValue(TYPE)) {
            case LEFT -> pos.relative(facing.getClockWise());
            case RIGHT -> pos.relative(facing.getCounterClockWise());
            case SINGLE -> pos;
        };
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BaseContainerBlockEntity(pos, state, 27);
    }

    /** Stand-in: the chest's items, both halves joined (the half at the smaller position first) when the partner matches. */
    public static Container getContainer(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(level.getBlockEntity(pos) instanceof BaseContainerBlockEntity own)) {
            return null;
        }
        if (!(state.getBlock() instanceof ChestBlock) || state.getValue(TYPE) == ChestType.SINGLE) {
            return own;
        }
        BlockPos otherPos = getConnectedBlockPos(pos, state);
        BlockState other = level.getBlockState(otherPos);
        if (other.getBlock() != state.getBlock() || other.getValue(TYPE) != state.getValue(TYPE).getOpposite()
                || other.getValue(FACING) != state.getValue(FACING)
                || !(level.getBlockEntity(otherPos) instanceof BaseContainerBlockEntity partner)) {
            return own;
        }
        // The game orders the halves by chest type, the RIGHT half first, not by position.
        return pos.compareTo(otherPos) <= 0 ? new CompoundContainer(own, partner) : new CompoundContainer(partner, own);
    }

    @Override
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        Container container = getContainer(level, pos);
        if (container == null) {
            return null;
        }
        int rows = container.getContainerSize() / 9;
        return new SimpleMenuProvider((containerId, inventory, player) -> new ChestMenu(containerId, inventory, container, rows),
                Component.literal(rows > 3 ? "Large Chest" : id().readableName()));
    }
}
