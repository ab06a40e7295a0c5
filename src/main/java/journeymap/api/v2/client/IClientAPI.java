package journeymap.api.v2.client;

import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.common.waypoint.Waypoint;

/**
 * What a plugin asks of JourneyMap's client.
 */
public interface IClientAPI {
    /** Shows an overlay; the same instance shown again is updated. */
    void show(Overlay overlay) throws Exception;

    void remove(Overlay overlay);

    void addWaypoint(String modId, Waypoint waypoint);
}
