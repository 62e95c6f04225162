// Stand-in (stubs/) for the game's ClientPacketListener (the server connection): only its waypoint manager.
package net.minecraft.client.multiplayer;

import net.minecraft.client.waypoints.ClientWaypointManager;

public class ClientPacketListener {
    private final ClientWaypointManager waypointManager = new ClientWaypointManager();

    public ClientWaypointManager getWaypointManager() {
        return waypointManager;
    }
}
