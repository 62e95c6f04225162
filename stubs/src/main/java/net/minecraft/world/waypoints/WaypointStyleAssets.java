// Stand-in (stubs/) for the game's WaypointStyleAssets: the style keys this project names.
package net.minecraft.world.waypoints;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface WaypointStyleAssets {
    ResourceKey<Registry<WaypointStyleAsset>> ROOT_ID = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("waypoint_style_asset"));
    ResourceKey<WaypointStyleAsset> DEFAULT = ResourceKey.create(ROOT_ID, Identifier.withDefaultNamespace("default"));
    ResourceKey<WaypointStyleAsset> BOWTIE = ResourceKey.create(ROOT_ID, Identifier.withDefaultNamespace("bowtie"));
}
