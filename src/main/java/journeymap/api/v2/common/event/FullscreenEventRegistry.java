/*
 * Holds the event fired when the fullscreen map opens, which lets plugins add buttons to its addon
 * strip.
 */
package journeymap.api.v2.common.event;

import journeymap.api.v2.client.event.FullscreenDisplayEvent;

public final class FullscreenEventRegistry {
    public static final Event<FullscreenDisplayEvent.AddonButtonDisplayEvent> ADDON_BUTTON_DISPLAY_EVENT = new Event<>();

    private FullscreenEventRegistry() {
    }
}
