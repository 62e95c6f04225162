// Stand-in (stubs/) for the game's waypoint style asset: only a type for style keys.
package net.minecraft.world.waypoints;

public final class WaypointStyleAsset {
    private WaypointStyleAsset() {
    }
}
