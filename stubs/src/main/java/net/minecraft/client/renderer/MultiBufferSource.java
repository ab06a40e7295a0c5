// Stand-in for Minecraft's MultiBufferSource. The renderer is not rebuilt: what a frame draws is kept by GuiGraphics.
package net.minecraft.client.renderer;

public class MultiBufferSource {
}
