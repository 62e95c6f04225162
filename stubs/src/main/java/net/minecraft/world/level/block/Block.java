// Stand-in (stubs/) for the game's Block: an id, a default state, and what using it opens.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    static {
        BuiltInRegistries.blockFactory = Block::byId;
    }

    private final Identifier id;
    private BlockState defaultState;

    /** Stand-in: blocks are made by BuiltInRegistries.BLOCK for their id (see byId); use BLOCK.getValue(id). */
    public Block(Identifier id) {
        this.id = id;
    }

    /** Stand-in: the block factory of BuiltInRegistries.BLOCK; chests, ender chests and shulker boxes get their own kinds. */
    public static Block byId(Identifier id) {
        String path = id.getPath();
        if (id.getNamespace().equals("minecraft") && (path.equals("chest") || path.equals("trapped_chest"))) {
            return new ChestBlock(id);
        }
        if (id.getNamespace().equals("minecraft") && path.equals("ender_chest")) {
            return new EnderChestBlock(id);
        }
        if (id.getNamespace().equals("minecraft") && path.endsWith("shulker_box")) {
            return new ShulkerBoxBlock(id);
        }
        return new Block(id);
    }

    /** Stand-in: the default state of the block with this id, e.g. "minecraft:barrel". */
    public static BlockState stateOf(String id) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.parse(id)).defaultBlockState();
    }

    /** Stand-in: the id this block was made for. */
    public Identifier id() {
        return id;
    }

    public BlockState defaultBlockState() {
        if (defaultState == null) {
            defaultState = createDefaultState();
        }
        return defaultState;
    }

    protected BlockState createDefaultState() {
        return new BlockState(this, Map.of());
    }

    /** The block entity placed with this block; barrels hold 27 stacks. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return id.toString().equals("minecraft:barrel") ? new BaseContainerBlockEntity(pos, state, 27) : null;
    }

    /** What using the block opens: its block entity's menu, or the crafting table's or stonecutter's own menu. */
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof MenuProvider provider) {
            return provider;
        }
        return switch (id.toString()) {
            case "minecraft:crafting_table" -> new SimpleMenuProvider((containerId, inventory, player) -> new CraftingMenu(containerId, inventory),
                    Component.literal("Crafting"));
            case "minecraft:stonecutter" -> new SimpleMenuProvider((containerId, inventory, player) -> new StonecutterMenu(containerId, inventory),
                    Component.literal("Stonecutter"));
            default -> null;
        };
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
