// Stand-in for Forge's net.minecraftforge.eventbus.api.bus.EventBus: per-event listener list.
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class EventBus<T> {
    private final List<Consumer<T>> listeners = new ArrayList<>();

    public static <T> EventBus<T> create(Class<T> eventType) {
        // Ignores eventType and hands back a new plain listener list, unlike Forge's bus, which is
        // set up for that event type.
        return new EventBus<>();
    }

    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    /** Calls every listener in subscription order. */
    public void post(T event) {
        for (Consumer<T> listener : List.copyOf(listeners)) {
            listener.accept(event);
        }
    }
}
