// Stand-in (stubs/) for the game's crafting table screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractCraftingMenu;

public class CraftingScreen extends AbstractContainerScreen<AbstractCraftingMenu> {
    public CraftingScreen(AbstractCraftingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }
}
