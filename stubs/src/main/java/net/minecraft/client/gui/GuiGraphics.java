// Stand-in for Minecraft's GuiGraphics. The renderer is not rebuilt: this records what a frame drew
// (textured and coloured triangles, line loops, icons, text) so that the game can print it.
package net.minecraft.client.gui;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.AbstractTexture;

public class GuiGraphics {
    /** One fill: points three at a time, with texture coordinates when textured. */
    public record Triangles(List<Point2D.Double> points, List<Point2D.Double> uvs, AbstractTexture texture, int argb) {
    }

    public record LineLoop(List<Point2D.Double> points, int argb, float width) {
    }

    /** A region of a texture, in texture pixels, drawn over a screen rectangle and tinted. */
    public record Image(AbstractTexture texture, Rectangle2D.Double screen, Rectangle region, int argb) {
    }

    public record Text(String text, double x, double y, int argb) {
    }

    public final List<Triangles> triangles = new ArrayList<>();
    public final List<LineLoop> lines = new ArrayList<>();
    public final List<Image> images = new ArrayList<>();
    public final List<Text> texts = new ArrayList<>();

    public void drawTriangles(List<Point2D.Double> points, List<Point2D.Double> uvs, AbstractTexture texture, int argb) {
        this.triangles.add(new Triangles(List.copyOf(points), uvs == null ? null : List.copyOf(uvs), texture, argb));
    }

    public void drawLineLoop(List<Point2D.Double> points, int argb, float width) {
        this.lines.add(new LineLoop(List.copyOf(points), argb, width));
    }

    public void drawImage(AbstractTexture texture, Rectangle2D.Double screen, Rectangle region, int argb) {
        this.images.add(new Image(texture, screen, region, argb));
    }

    public void drawString(String text, double x, double y, int argb) {
        this.texts.add(new Text(text, x, y, argb));
    }
}
