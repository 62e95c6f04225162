// Stand-in (stubs/) for the loader's client tick events: only the members this project uses.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {
    }

    // Posted at the end of each client tick.
    public static class Post extends ClientTickEvent {
        public Post() {
        }
    }
}
