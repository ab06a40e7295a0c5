/*
 * Keeps the HUD map's renderer and display settings: a fixed-size square area whose shape starts
 * as a circle. render hands the stored width and height to the renderer.
 */
package journeymap.client.ui.minimap;

import journeymap.api.v2.common.Context;
import journeymap.client.render.map.Renderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

/**
 * The minimap on the game's HUD, centred on the player.
 */
public class MiniMap {
    private static final int SIZE = 256;

    private final Renderer renderer = new Renderer(Context.UI.Minimap);
    private DisplayVars displayVars = new DisplayVars(Shape.Circle, SIZE, SIZE);

    public DisplayVars getDisplayVars() {
        return this.displayVars;
    }

    public void setShape(Shape shape) {
        this.displayVars = new DisplayVars(shape, SIZE, SIZE);
        // The overlay layer is marked dirty so the renderer redraws it for the new shape instead
        // of keeping the layer drawn for the old one.
        this.renderer.markOverlaySurfaceDirty();
    }

    public Renderer getRenderer() {
        return this.renderer;
    }

    /** Draws a frame; tells whether the overlay layer was redrawn. */
    public boolean render(GuiGraphics graphics, MultiBufferSource multiBufferSource) {
        return this.renderer.drawFrame(graphics, multiBufferSource, this.displayVars.minimapWidth, this.displayVars.minimapHeight);
    }
}
