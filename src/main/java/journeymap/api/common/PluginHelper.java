package journeymap.api.common;

public final class PluginHelper {
    private PluginHelper() {
    }

    /** Dev-only plugins run only when the JVM is started with -Djourneymap.dev=true. */
    public static boolean isDevPluginEnabled() {
        return Boolean.getBoolean("journeymap.dev");
    }
}
