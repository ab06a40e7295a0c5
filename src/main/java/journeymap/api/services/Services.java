package journeymap.api.services;

import java.util.ServiceLoader;

public final class Services {
    /** The web map found on the class path, or null when there is none. */
    public static final WebMapService WEB_MAP_SERVICE = ServiceLoader.load(WebMapService.class).findFirst().orElse(null);

    private Services() {
    }
}
