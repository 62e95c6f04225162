// Stand-in (stubs/) for the game's EntityAnchorArgument: only its Anchor (the eyes).
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    public enum Anchor {
        EYES;

        /** The point of the entity this anchor names. */
        public Vec3 apply(Entity entity) {
            return new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
        }
    }
}
