// Stand-in (stubs/) for the game's TrackedWaypoint: a locator-bar waypoint sent to the client.
package net.minecraft.world.waypoints;

import java.util.UUID;

import net.minecraft.core.Vec3i;

public abstract class TrackedWaypoint {
    private final UUID id;
    private final Waypoint.Icon icon;

    protected TrackedWaypoint(UUID id, Waypoint.Icon icon) {
        this.id = id;
        this.icon = icon;
    }

    public static TrackedWaypoint setPosition(UUID id, Waypoint.Icon icon, Vec3i position) {
        return new Positioned(id, icon, position);
    }

    public static TrackedWaypoint empty(UUID id) {
        return new Empty(id);
    }

    public UUID id() {
        return id;
    }

    public Waypoint.Icon icon() {
        return icon;
    }

    /** A waypoint at a block position. */
    public static final class Positioned extends TrackedWaypoint {
        private final Vec3i position;

        Positioned(UUID id, Waypoint.Icon icon, Vec3i position) {
            super(id, icon);
            this.position = position;
        }

        @Override
        public String toString() {
            return "waypoint " + id() + " at " + position.getX() + " " + position.getY() + " " + position.getZ() + " " + icon();
        }
    }

    /** Only an id: used to stop tracking. */
    public static final class Empty extends TrackedWaypoint {
        Empty(UUID id) {
            super(id, new Waypoint.Icon());
        }

        @Override
        public String toString() {
            return "waypoint " + id();
        }
    }
}
