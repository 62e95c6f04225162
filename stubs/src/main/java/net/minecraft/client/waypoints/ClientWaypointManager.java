// Stand-in (stubs/) for the game's ClientWaypointManager: the locator-bar waypoints tracked, by id.
package net.minecraft.client.waypoints;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.waypoints.TrackedWaypoint;

public class ClientWaypointManager {
    private final Map<UUID, TrackedWaypoint> waypoints = new LinkedHashMap<>();

    public synchronized void trackWaypoint(TrackedWaypoint waypoint) {
        waypoints.put(waypoint.id(), waypoint);
    }

    public synchronized void untrackWaypoint(TrackedWaypoint waypoint) {
        waypoints.remove(waypoint.id());
    }

    /** Stand-in: the waypoints tracked now, in the order first tracked. */
    public synchronized List<TrackedWaypoint> tracked() {
        return new ArrayList<>(waypoints.values());
    }
}
