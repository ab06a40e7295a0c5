package journeymap.api.services;

/**
 * JourneyMap's web map server.
 */
public interface WebMapService {
    void start();

    void stop();
}
