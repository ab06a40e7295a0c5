/*
 * Holds how a polygon is filled and stroked, with setters that return this instance for chaining.
 * ClientAPI reads the image and image location once, when the polygon is shown, and a set image
 * wins over the location. DrawUtil reads the colours, opacities and width on each draw. Nothing
 * here raises an overlay's rerender flag, so a texture change takes effect only when the polygon
 * is shown again.
 */
package journeymap.api.v2.client.model;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

/**
 * How a polygon is filled (colour, or an image) and stroked.
 */
public class ShapeProperties {
    public enum StrokePosition {
        CENTER,
        INSIDE,
        OUTSIDE
    }

    private NativeImage image;
    private ResourceLocation imageLocation;
    /**
     * Only the low 24 bits are drawn. The default fill is this colour at half opacity, which
     * DrawUtil turns into alpha 0x80.
     */
    private int fillColor = 0x000000;
    private float fillOpacity = 0.5f;
    private int strokeColor = 0x000000;
    private float strokeOpacity = 1f;
    /**
     * Passed as the line width of every ring that DrawUtil draws.
     */
    private float strokeWidth = 2f;
    /**
     * Always CENTER, because nothing in this class changes it.
     */
    private final StrokePosition strokePosition = StrokePosition.CENTER;

    public NativeImage getImage() {
        return this.image;
    }

    public ShapeProperties setImage(NativeImage image) {
        this.image = image;
        return this;
    }

    public ResourceLocation getImageLocation() {
        return this.imageLocation;
    }

    public ShapeProperties setImageLocation(ResourceLocation imageLocation) {
        this.imageLocation = imageLocation;
        return this;
    }

    public int getFillColor() {
        return this.fillColor;
    }

    public ShapeProperties setFillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public float getFillOpacity() {
        return this.fillOpacity;
    }

    public ShapeProperties setFillOpacity(float fillOpacity) {
        this.fillOpacity = fillOpacity;
        return this;
    }

    public int getStrokeColor() {
        return this.strokeColor;
    }

    public ShapeProperties setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public float getStrokeOpacity() {
        return this.strokeOpacity;
    }

    public ShapeProperties setStrokeOpacity(float strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
        return this;
    }

    public float getStrokeWidth() {
        return this.strokeWidth;
    }

    public ShapeProperties setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public StrokePosition getStrokePosition() {
        return this.strokePosition;
    }
}
