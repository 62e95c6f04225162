// Stand-in (stubs/) for the game's MultiPlayerGameMode: carries out the player's clicks, recipe placing and block use on the open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.ShulkerBoxScreen;
import net.minecraft.client.gui.screens.inventory.StonecutterScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A click on the open menu, if it is still the menu with this id. */
    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != null && menu.containerId == containerId) {
            menu.clicked(slotId, button, input, player);
        }
    }

    /** Places a known recipe into the open crafting grid from the player's inventory. */
    public void handlePlaceRecipe(int containerId, RecipeDisplayId recipe, boolean useMaxItems) {
        LocalPlayer player = minecraft.player;
        if (player != null && player.containerMenu.containerId == containerId && player.containerMenu instanceof AbstractCraftingMenu menu) {
            menu.placeRecipe(recipe, useMaxItems, player);
        }
    }

    /** A menu button (the stonecutter's recipe choice). */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        LocalPlayer player = minecraft.player;
        if (player != null && player.containerMenu.containerId == containerId) {
            player.containerMenu.clickMenuButton(player, buttonId);
        }
    }

    /**
     * Uses (right-clicks) the block hit: opens what it provides (chest, barrel, shulker box, ender chest, crafting table,
     * stonecutter, or a block entity's own menu) and the screen for the menus of this game. PASS when nothing opens.
     */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hitResult) {
        BlockState state = minecraft.level.getBlockState(hitResult.getBlockPos());
        MenuProvider provider = state.getBlock().getMenuProvider(state, minecraft.level, hitResult.getBlockPos());
        if (provider == null || player.openMenu(provider).isEmpty()) {
            return InteractionResult.PASS;
        }
        Screen screen = screenFor(player, provider.getDisplayName());
        if (screen != null) {
            minecraft.setScreen(screen);
        }
        return InteractionResult.SUCCESS;
    }

    /** The screen showing the player's open menu, or null for menus of other kinds (their owner opens those). */
    public static Screen screenFor(Player player, Component title) {
        return switch (player.containerMenu) {
            case ChestMenu menu -> new ContainerScreen(menu, player.getInventory(), title);
            case ShulkerBoxMenu menu -> new ShulkerBoxScreen(menu, player.getInventory(), title);
            case CraftingMenu menu -> new CraftingScreen(menu, player.getInventory(), title);
            case StonecutterMenu menu -> new StonecutterScreen(menu, player.getInventory(), title);
            default -> null;
        };
    }
}
