// Stand-in (stubs/) for the game's (integrated) server: the singleplayer world's name, seed and save folder.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    private final WorldData worldData;
    private final Path worldFolder;
    private final ServerLevel overworld;

    /** Stand-in: a singleplayer world with this name and seed, saved in worldFolder (its file name is the save folder). */
    public MinecraftServer(String levelName, long seed, Path worldFolder) {
        this.worldData = () -> levelName;
        this.worldFolder = worldFolder;
        // Only an overworld exists here; the game's server holds one level per dimension.
        this.overworld = new ServerLevel(Level.OVERWORLD, seed);
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    public ServerLevel overworld() {
        return overworld;
    }
}
