// Stand-in for Minecraft's GuiGraphics. The renderer is not rebuilt: this records what a frame drew
// (textured and coloured triangles, line loops, text) so that the game can print it.
package net.minecraft.client.gui;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.AbstractTexture;

public class GuiGraphics {
    /** One fill: points three at a time, with texture coordinates when textured. */
    public record Triangles(List<Point2D.Double> points, List<Point2D.Double> uvs, AbstractTexture texture, int argb) {
    }

    public record LineLoop(List<Point2D.Double> points, int argb, float width) {
    }

    public record Text(String text, double x, double y, int argb) {
    }

    public final List<Triangles> triangles = new ArrayList<>();
    public final List<LineLoop> lines = new ArrayList<>();
    public final List<Text> texts = new ArrayList<>();

    public void drawTriangles(List<Point2D.Double> points, List<Point2D.Double> uvs, AbstractTexture texture, int argb) {
        this.triangles.add(new Triangles(List.copyOf(points), uvs == null ? null : List.copyOf(uvs), texture, argb));
    }

    public void drawLineLoop(List<Point2D.Double> points, int argb, float width) {
        this.lines.add(new LineLoop(List.copyOf(points), argb, width));
    }

    public void drawString(String text, double x, double y, int argb) {
        this.texts.add(new Text(text, x, y, argb));
    }
}
