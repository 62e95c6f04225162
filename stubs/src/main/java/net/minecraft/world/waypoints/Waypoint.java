// Stand-in (stubs/) for the game's Waypoint: only its Icon (style and colour).
package net.minecraft.world.waypoints;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Waypoint {
    class Icon {
        public ResourceKey<WaypointStyleAsset> style = WaypointStyleAssets.DEFAULT;
        public Optional<Integer> color = Optional.empty();

        @Override
        public String toString() {
            return style.identifier() + color.map(value -> String.format(" #%06X", value & 0xFFFFFF)).orElse("");
        }
    }
}
