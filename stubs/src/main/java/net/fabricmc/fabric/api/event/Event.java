// Stand-in (stubs/) for the Fabric API's Event: listeners in registration order, called through invoker().
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public abstract class Event<T> {
    protected final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** One object of the callback type that calls every registered listener. */
    public abstract T invoker();

    /** Stand-in factory: invoker builds the calling object over the live listener list. */
    public static <T> Event<T> create(Function<List<T>, T> invoker) {
        // Fabric builds events through EventFactory with listener phases; this stub has neither.
        return new Event<>() {
            private final T callAll = invoker.apply(listeners);

            @Override
            public T invoker() {
                return callAll;
            }
        };
    }
}
