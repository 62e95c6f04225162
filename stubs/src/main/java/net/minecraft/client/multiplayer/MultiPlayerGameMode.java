// Stand-in (stubs/) for the game's MultiPlayerGameMode: carries out the player's clicks, recipe placing and menu buttons on the open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A click on the open menu, if it is still the menu with this id. */
    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != null && menu.containerId == containerId) {
            // The game's method also sends the click to the server; here only the local menu
            // handles it.
            menu.clicked(slotId, button, input, player);
        }
    }

    /** Places a known recipe into the open crafting grid from the player's inventory. */
    public void handlePlaceRecipe(int containerId, RecipeDisplayId recipe, boolean useMaxItems) {
        LocalPlayer player = minecraft.player;
        if (player != null && player.containerMenu.containerId == containerId && player.containerMenu instanceof AbstractCraftingMenu menu) {
            // The game's method only asks the server to place the recipe; here the local grid is
            // filled at once.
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
}
