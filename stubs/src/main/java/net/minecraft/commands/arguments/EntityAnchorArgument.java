// Stand-in (stubs/) for the game's EntityAnchorArgument: only its Anchor (feet or eyes).
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET,
        EYES;

        /** The point of the entity this anchor names. */
        public Vec3 apply(Entity entity) {
            return new Vec3(entity.getX(), this == EYES ? entity.getEyeY() : entity.getY(), entity.getZ());
        }
    }
}
