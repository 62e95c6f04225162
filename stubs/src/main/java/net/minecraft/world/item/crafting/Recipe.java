// Stand-in (stubs/) for the game's Recipe: only a type bound here.
package net.minecraft.world.item.crafting;

/**
 * Empty here; the game's Recipe declares matches, assemble and more.
 */
public interface Recipe<I> {
}
