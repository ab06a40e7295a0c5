/*
 * Defines one drawable item. A map calls it with the pass being drawn, the offsets, the renderer,
 * the font scale and the rotation.
 */
package journeymap.client.render.draw;

import journeymap.client.render.map.Renderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Something a map draws, pass by pass.
 */
public interface DrawStep {
    void draw(GuiGraphics graphics, MultiBufferSource multiBufferSource, Pass pass, double xOffset, double yOffset, Renderer mapRenderer, double fontScale, double rotation);

    /**
     * Each draw call names one of these passes. BaseOverlayDrawStep draws text only in the Text
     * and Tooltip passes.
     */
    enum Pass {
        Object,
        Text,
        Tooltip
    }
}
