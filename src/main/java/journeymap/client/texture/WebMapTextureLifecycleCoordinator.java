package journeymap.client.texture;

/**
 * Knows whether the web map may be serving textures, so that published overlay images outlive their leases until it stops.
 */
public final class WebMapTextureLifecycleCoordinator {
    private static final WebMapTextureLifecycleCoordinator INSTANCE = new WebMapTextureLifecycleCoordinator();

    private volatile boolean mayBeServing;

    public static WebMapTextureLifecycleCoordinator getInstance() {
        return INSTANCE;
    }

    public boolean mayBeServing() {
        return this.mayBeServing;
    }

    public void webMapStarted() {
        this.mayBeServing = true;
    }

    /** Called once the web map has stopped: released published images are cleaned. */
    public void webMapStopped() {
        this.mayBeServing = false;
        SharedOverlayImageManager.getInstance().cleanupAfterWebMapStop();
    }
}
