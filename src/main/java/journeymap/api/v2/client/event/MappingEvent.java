package journeymap.api.v2.client.event;

/**
 * Fired when mapping starts in a world and when it stops.
 */
public class MappingEvent {
    public enum Stage {
        MAPPING_STARTED,
        MAPPING_STOPPED
    }

    private final Stage stage;

    public MappingEvent(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return this.stage;
    }
}
