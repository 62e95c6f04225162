// Stand-in (stubs/) for the game's ClientLevel: the level the client sees, with its entities.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    /** Stand-in: a level for a dimension id such as "minecraft:overworld". */
    public ClientLevel(String dimensionId) {
        this(dimensionKey(dimensionId));
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }
}
