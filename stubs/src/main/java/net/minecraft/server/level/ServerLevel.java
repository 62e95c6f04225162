// Stand-in (stubs/) for the game's ServerLevel: only the world seed is read.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final long seed;

    public ServerLevel(ResourceKey<Level> dimension, long seed) {
        super(dimension);
        this.seed = seed;
    }

    public long getSeed() {
        return seed;
    }
}
