// Stand-in (stubs/) for the game's ContainerInput: the kinds of container click.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    THROW
}
