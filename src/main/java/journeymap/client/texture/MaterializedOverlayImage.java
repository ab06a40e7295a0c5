package journeymap.client.texture;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * A shared overlay image as a texture registered at its location.
 */
public record MaterializedOverlayImage(ResourceLocation location, DynamicTexture texture) {
}
