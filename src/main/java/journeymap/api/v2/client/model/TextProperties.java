/*
 * Holds a label's minimum zoom, set through a chaining setter, and its x and y pixel offsets,
 * which start at 0 and have no setter here.
 */
package journeymap.api.v2.client.model;

/**
 * How an overlay's label is drawn.
 */
public class TextProperties {
    private int minZoom;
    private int offsetX;
    private int offsetY;

    public TextProperties setMinZoom(int minZoom) {
        this.minZoom = minZoom;
        return this;
    }

    public int getOffsetX() {
        return this.offsetX;
    }

    public int getOffsetY() {
        return this.offsetY;
    }
}
