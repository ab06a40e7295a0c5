package journeymap.api.v2.client.fullscreen;

/**
 * A button of the fullscreen map's addon strip, handed to its action when pressed.
 */
public interface IThemeButton {
}
