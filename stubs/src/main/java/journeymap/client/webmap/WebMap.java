// Stand-in for JourneyMap's web map HTTP server, which is not rebuilt here: it serves nothing, and only tells the
// texture lifecycle when it starts and when it has stopped.
package journeymap.client.webmap;

import journeymap.api.services.WebMapService;
import journeymap.client.texture.WebMapTextureLifecycleCoordinator;

public class WebMap implements WebMapService {
    @Override
    public void start() {
        WebMapTextureLifecycleCoordinator.getInstance().webMapStarted();
    }

    @Override
    public void stop() {
        WebMapTextureLifecycleCoordinator.getInstance().webMapStopped();
    }
}
