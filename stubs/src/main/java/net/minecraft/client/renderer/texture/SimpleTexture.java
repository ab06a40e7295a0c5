// Stand-in for Minecraft's SimpleTexture, a texture loaded from a resource; only its type is used.
package net.minecraft.client.renderer.texture;

public class SimpleTexture extends AbstractTexture {
}
