// Stand-in (stubs/) for the Fabric API's LevelRenderEvents: only the members this project calls.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    public static final Event<BeforeGizmos> BEFORE_GIZMOS = Event.create(listeners -> context -> {
        for (BeforeGizmos listener : listeners) {
            listener.beforeGizmos(context);
        }
    });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface BeforeGizmos {
        void beforeGizmos(LevelRenderContext context);
    }
}
