package journeymap.api.v2.client.fullscreen;

/**
 * The popup menu of a right click on an overlay.
 */
public class ModPopupMenu {
}
