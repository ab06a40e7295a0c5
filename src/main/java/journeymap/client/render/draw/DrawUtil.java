/*
 * Draws polygons and icons for the overlay draw steps. It adds the x and y offsets to every point
 * and packs an RGB colour and an opacity into a single ARGB int.
 */
package journeymap.client.render.draw;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.model.ShapeProperties;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.AbstractTexture;

public final class DrawUtil {
    private DrawUtil() {
    }

    /**
     * Fills the triangles (fillPoints three at a time), textured when there is a texture, and strokes each ring as a closed line.
     */
    public static void drawPolygon(GuiGraphics graphics, MultiBufferSource multiBufferSource, double xOffset, double yOffset,
            List<Point2D.Double> fillPoints, List<List<Point2D.Double>> strokePoints, List<Point2D.Double> texturePoints,
            AbstractTexture texture, ShapeProperties properties) {
        // Texture coordinates are passed only when there is a texture. The fill is drawn before
        // the rings, so the strokes lie on top of it.
        graphics.drawTriangles(moved(fillPoints, xOffset, yOffset), texture == null ? null : texturePoints, texture,
                argb(properties.getFillColor(), properties.getFillOpacity()));
        int stroke = argb(properties.getStrokeColor(), properties.getStrokeOpacity());
        for (List<Point2D.Double> ring : strokePoints) {
            graphics.drawLineLoop(moved(ring, xOffset, yOffset), stroke, properties.getStrokeWidth());
        }
    }

    /** Draws the icon's texture region over the bounds, moved by the offsets, tinted by its colour and opacity. */
    public static void drawImage(GuiGraphics graphics, double xOffset, double yOffset, Rectangle2D.Double bounds,
            AbstractTexture texture, MapImage icon) {
        // The source region starts at the icon's texture origin and uses its display width and
        // height, so the source size and display size are the same numbers.
        graphics.drawImage(texture, new Rectangle2D.Double(bounds.x + xOffset, bounds.y + yOffset, bounds.width, bounds.height),
                new Rectangle(icon.getTextureX(), icon.getTextureY(), icon.getDisplayWidth(), icon.getDisplayHeight()),
                argb(icon.getColor(), icon.getOpacity()));
    }

    private static List<Point2D.Double> moved(List<Point2D.Double> points, double xOffset, double yOffset) {
        // Builds new points and leaves the input points unchanged.
        List<Point2D.Double> moved = new ArrayList<>(points.size());
        for (Point2D.Double point : points) {
            moved.add(new Point2D.Double(point.x + xOffset, point.y + yOffset));
        }
        return moved;
    }

    private static int argb(int rgb, float opacity) {
        // Opacity is clamped to the range 0 to 1, scaled to 0 to 255 and rounded into the top
        // byte, and any alpha already in rgb is dropped. Example: 0x336699 at 0.5 gives
        // round(127.5) = 128, so the result is 0x80336699.
        return Math.round(Math.max(0f, Math.min(1f, opacity)) * 255) << 24 | (rgb & 0xFFFFFF);
    }
}
