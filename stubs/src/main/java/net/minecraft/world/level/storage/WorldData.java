// Stand-in (stubs/) for the game's WorldData: only the level name is read.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
