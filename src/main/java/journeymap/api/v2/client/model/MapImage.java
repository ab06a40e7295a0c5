/*
 * Describes an icon either as raw pixels or as a region of a texture named by location, together
 * with its display size, tint colour, opacity and anchor. DrawUtil.drawImage draws the region
 * starting at textureX, textureY, using the display width and height as the source size, tinted by
 * the colour and opacity. The size, source and tint are fixed once built. Only the anchor and blur
 * change afterwards, through setters that return the same instance for chaining.
 */
package journeymap.api.v2.client.model;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

/**
 * An icon: raw pixels, or a region of a texture, with an anchor point in its own pixels.
 */
public class MapImage {
    /**
     * Only the pixels constructor sets this. The location constructors leave it null, and the
     * pixels constructor leaves imageLocation null, so each instance has exactly one source.
     */
    private final NativeImage image;
    private final ResourceLocation imageLocation;
    private final int textureX;
    private final int textureY;
    private final int displayWidth;
    private final int displayHeight;
    /**
     * Only the low 24 bits reach the drawn colour, because DrawUtil replaces the top byte with the
     * opacity.
     */
    private final int color;
    /**
     * Clamped to the range 0 to 1 when drawn, so a value of 1.5 draws as fully opaque.
     */
    private final float opacity;
    /**
     * Both anchors stay 0.0 unless centerAnchors is called.
     */
    private double anchorX;
    private double anchorY;
    private boolean blur = true;

    public MapImage(NativeImage image) {
        // Takes the display size from the image itself, with texture origin 0,0, colour 0xFFFFFF
        // and full opacity. A null image throws NullPointerException here.
        this(image, null, 0, 0, image.m_84982_(), image.m_85084_(), 0xFFFFFF, 1f);
    }

    public MapImage(ResourceLocation imageLocation, int textureX, int textureY, int width, int height, int color, float opacity) {
        this(null, imageLocation, textureX, textureY, width, height, color, opacity);
    }

    public MapImage(ResourceLocation imageLocation, int width, int height) {
        this(null, imageLocation, 0, 0, width, height, 0xFFFFFF, 1f);
    }

    private MapImage(NativeImage image, ResourceLocation imageLocation, int textureX, int textureY, int width, int height, int color, float opacity) {
        this.image = image;
        this.imageLocation = imageLocation;
        this.textureX = textureX;
        this.textureY = textureY;
        this.displayWidth = width;
        this.displayHeight = height;
        this.color = color;
        this.opacity = opacity;
    }

    /** Anchors the image at the centre of its size. */
    public MapImage centerAnchors() {
        // Example: a 16 by 24 icon gets anchors 8.0 and 12.0. Dividing by 2.0 keeps half pixels,
        // so a width of 15 gives 7.5.
        this.anchorX = this.displayWidth / 2.0;
        this.anchorY = this.displayHeight / 2.0;
        return this;
    }

    public MapImage setBlur(boolean blur) {
        this.blur = blur;
        return this;
    }

    public NativeImage getImage() {
        return this.image;
    }

    public ResourceLocation getImageLocation() {
        return this.imageLocation;
    }

    public int getTextureX() {
        return this.textureX;
    }

    public int getTextureY() {
        return this.textureY;
    }

    public int getColor() {
        return this.color;
    }

    public float getOpacity() {
        return this.opacity;
    }

    public int getDisplayWidth() {
        return this.displayWidth;
    }

    public int getDisplayHeight() {
        return this.displayHeight;
    }

    public double getAnchorX() {
        return this.anchorX;
    }

    public double getAnchorY() {
        return this.anchorY;
    }
}
