// Stand-in (stubs/) for the game's InteractionResult: only the members this project and the launcher use.
package net.minecraft.world;

public enum InteractionResult {
    PASS
}
