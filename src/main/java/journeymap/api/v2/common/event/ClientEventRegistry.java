/*
 * Holds the client's mapping start and stop event, which JourneymapClient fires.
 */
package journeymap.api.v2.common.event;

import journeymap.api.v2.client.event.MappingEvent;

public final class ClientEventRegistry {
    public static final Event<MappingEvent> MAPPING_EVENT = new Event<>();

    private ClientEventRegistry() {
    }
}
