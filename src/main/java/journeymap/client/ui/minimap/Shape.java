/*
 * The two minimap outlines; MiniMap starts with Circle.
 */
package journeymap.client.ui.minimap;

public enum Shape {
    Circle,
    Square
}
