// Stand-in for Minecraft's AbstractTexture: a texture the TextureManager holds and closes.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
