package journeymap.client.ui;

import journeymap.client.ui.fullscreen.Fullscreen;
import journeymap.client.ui.minimap.MiniMap;

/**
 * Holds the minimap and the fullscreen map while it is open.
 */
public enum UIManager {
    INSTANCE;

    private final MiniMap miniMap = new MiniMap();
    private Fullscreen fullscreen;

    public MiniMap getMiniMap() {
        return this.miniMap;
    }

    public Fullscreen openFullscreen() {
        this.fullscreen = new Fullscreen();
        return this.fullscreen;
    }

    public void closeFullscreen() {
        this.fullscreen = null;
    }

    public Fullscreen getFullscreen() {
        return this.fullscreen;
    }

    /** Asks each map to redraw its overlay layer. */
    public void markOverlaySurfacesDirty() {
        this.miniMap.getRenderer().markOverlaySurfaceDirty();
        if (this.fullscreen != null) {
            this.fullscreen.getRenderer().markOverlaySurfaceDirty();
        }
    }
}
