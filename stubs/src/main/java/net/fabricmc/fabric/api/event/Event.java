// Stand-in for the host (Fabric API), not the real library: only what the mod calls.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A list of listeners that the host calls in registration order. */
public final class Event<T> {
    /**
     * Fabric API calls listeners through invoker(), which this stub lacks.
     */
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Host side: the registered listeners. */
    public List<T> listeners() {
        return listeners;
    }
}
