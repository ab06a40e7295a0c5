/*
 * Draws one marker overlay. loadTexture takes the icon's texture, through a lease on a shared
 * image when the icon carries pixels or from the texture manager by location when it does not.
 * updatePositions places the icon by its anchor and the label under it, and draw paints the icon
 * in the Object pass and the text in the other passes. A rerender request with a different icon
 * instance closes the old lease and loads again, and invalidation or disposal closes any lease and
 * clears the texture and visibility.
 */
package journeymap.client.render.draw;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.model.TextProperties;
import journeymap.client.render.map.Renderer;
import journeymap.client.texture.SharedOverlayImageLease;
import journeymap.client.texture.SharedOverlayImageManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.AbstractTexture;

/**
 * The draw step of a marker: its icon at its block, its label below the icon and its title while hovered.
 */
public class DrawMarkerStep extends BaseOverlayDrawStep<MarkerOverlay> {
    /**
     * Keeps the shared image alive while this step draws its texture; null for an icon loaded by
     * location and after invalidation.
     */
    private SharedOverlayImageLease sharedImageLease;
    private AbstractTexture texture;
    /**
     * The icon instance the texture came from, compared by identity when a rerender is requested.
     */
    private MapImage loadedIcon;
    /**
     * Set in the Object pass and read in the other passes, so text is drawn only for an icon found
     * on screen.
     */
    private boolean onScreen;

    public DrawMarkerStep(MarkerOverlay marker) {
        super(marker);
    }

    /** The icon's display size placed by its anchor at the centre of the marker's block. */
    public static Rectangle2D.Double getIconBounds(Renderer renderer, MarkerOverlay marker) {
        MapImage icon = marker.getIcon();
        // The 0.5 moves to the block's centre: with the view centred on 10.5, -2.5 and 200 by 100
        // pixels, block 10, -3 maps to pixel 100, 50, and an anchor of 8, 16 with a 16 by 16 icon
        // gives bounds 92, 34, 16, 16.
        Point2D.Double at = renderer.getPixel(marker.getPoint().m_123341_() + 0.5, marker.getPoint().m_123343_() + 0.5);
        return new Rectangle2D.Double(at.x - icon.getAnchorX(), at.y - icon.getAnchorY(), icon.getDisplayWidth(), icon.getDisplayHeight());
    }

    /** Takes the icon's texture: a shared image of its pixels, else the texture of its location. */
    public void loadTexture() {
        MapImage icon = overlay.getIcon();
        loadedIcon = icon;
        // No pixels means no lease is taken; the texture is looked up by the icon's location.
        if (icon.getImage() == null) {
            texture = Minecraft.m_91087_().m_91097_().m_118506_(icon.getImageLocation());
            return;
        }
        SharedOverlayImageLease lease = SharedOverlayImageManager.getInstance().acquire(icon.getImage());
        try {
            texture = lease.materialize().texture();
        } catch (RuntimeException failure) {
            lease.close();
            throw failure;
        }
        // Stored only after success, so the step never holds a lease whose texture it lacks.
        sharedImageLease = lease;
    }

    @Override
    public void draw(GuiGraphics graphics, MultiBufferSource multiBufferSource, DrawStep.Pass pass, double xOffset, double yOffset, Renderer mapRenderer, double fontScale, double rotation) {
        if (pass == DrawStep.Pass.Object) {
            onScreen = isOnScreen(xOffset, yOffset, mapRenderer, rotation);
            if (onScreen) {
                DrawUtil.drawImage(graphics, xOffset, yOffset, screenBounds, texture, overlay.getIcon());
            }
        } else if (onScreen && isTextInMinimap(mapRenderer)) {
            // Text is drawn only when the icon was on screen and isTextInMinimap allows it for
            // this map.
            drawText(graphics, pass, xOffset, yOffset, mapRenderer, fontScale, rotation);
        }
    }

    /** Takes the texture of a changed icon; the positions are derived anew each frame. */
    @Override
    protected void onOverlayRerenderRequested(Renderer renderer) {
        // An identity check: a new MapImage reloads even with the same pixels, while changes made
        // to the same instance do not.
        if (overlay.getIcon() != loadedIcon) {
            // Closes the old lease and clears the texture before a new lease is acquired.
            invalidateDerivedState();
            loadTexture();
        }
    }

    @Override
    protected void updatePositions(Renderer renderer, double rotation) {
        screenBounds.setRect(getIconBounds(renderer, overlay));
        TextProperties textProperties = overlay.getTextProperties();
        // The label is centred under the icon's bottom edge: bounds 92, 34, 16, 16 with offsets 0,
        // 2 put it at 100, 52.
        labelPosition.setLocation(screenBounds.getCenterX() + textProperties.getOffsetX(),
                screenBounds.getMaxY() + textProperties.getOffsetY());
    }

    @Override
    protected void invalidateDerivedState() {
        // The fields are cleared before the lease is closed, so the step holds no lease or texture
        // even if closing throws.
        SharedOverlayImageLease lease = sharedImageLease;
        sharedImageLease = null;
        texture = null;
        onScreen = false;
        if (lease != null) {
            lease.close();
        }
    }

    @Override
    protected void disposeDerivedState() {
        // Disposal releases exactly what invalidation does.
        invalidateDerivedState();
    }
}
