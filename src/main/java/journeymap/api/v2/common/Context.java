package journeymap.api.v2.common;

public final class Context {
    private Context() {
    }

    /** The maps an overlay can be shown on. */
    public enum UI {
        Minimap,
        Fullscreen
    }
}
