/*
 * Holds a minimap's shape, width and height in final fields, so a change of shape means building a
 * new instance.
 */
package journeymap.client.ui.minimap;

/**
 * The minimap's size and shape.
 */
public class DisplayVars {
    public final int minimapWidth;
    public final int minimapHeight;
    private final Shape shape;

    public DisplayVars(Shape shape, int minimapWidth, int minimapHeight) {
        this.shape = shape;
        this.minimapWidth = minimapWidth;
        this.minimapHeight = minimapHeight;
    }

    public Shape getShape() {
        return this.shape;
    }
}
