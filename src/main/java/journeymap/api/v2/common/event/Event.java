/*
 * Keeps subscribers in subscription order and calls each one with the fired event. A
 * RuntimeException from one subscriber is logged with its mod id, and the remaining subscribers
 * still run.
 */
package journeymap.api.v2.common.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import journeymap.common.Journeymap;

/**
 * An event that JourneyMap fires to every subscriber.
 */
public class Event<E> {
    private record Subscriber<E>(String modId, Consumer<E> listener) {
    }

    /**
     * Copy-on-write, so a subscribe made during fire is not seen by that fire and does not break
     * the loop.
     */
    private final List<Subscriber<E>> subscribers = new CopyOnWriteArrayList<>();

    public void subscribe(String modId, Consumer<E> listener) {
        this.subscribers.add(new Subscriber<>(modId, listener));
    }

    public void fire(E event) {
        for (Subscriber<E> subscriber : this.subscribers) {
            try {
                subscriber.listener().accept(event);
            } catch (RuntimeException failure) {
                Journeymap.getLogger().error("Subscriber {} failed on {}", subscriber.modId(), event, failure);
            }
        }
    }
}
