package journeymap.api.v2.client.event;

import journeymap.api.v2.client.fullscreen.ThemeButtonDisplay;

/**
 * Events of the fullscreen map.
 */
public class FullscreenDisplayEvent {
    /** Fired when the fullscreen map opens, for plugins to add their buttons. */
    public static class AddonButtonDisplayEvent extends FullscreenDisplayEvent {
        private final ThemeButtonDisplay themeButtonDisplay;

        public AddonButtonDisplayEvent(ThemeButtonDisplay themeButtonDisplay) {
            this.themeButtonDisplay = themeButtonDisplay;
        }

        public ThemeButtonDisplay getThemeButtonDisplay() {
            return this.themeButtonDisplay;
        }
    }
}
