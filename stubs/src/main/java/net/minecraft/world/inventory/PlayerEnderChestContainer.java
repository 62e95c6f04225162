// Stand-in (stubs/) for the game's PlayerEnderChestContainer: the player's 27 ender chest stacks.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }
}
