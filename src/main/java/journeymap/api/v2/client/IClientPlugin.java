package journeymap.api.v2.client;

/**
 * A client plugin that JourneyMap finds and initializes with its client API.
 */
public interface IClientPlugin {
    String getModId();

    /**
     * Receives the client API that this plugin works through.
     */
    void initialize(IClientAPI jmClientApi);
}
