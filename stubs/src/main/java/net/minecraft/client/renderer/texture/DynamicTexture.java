// Stand-in for Minecraft's DynamicTexture: a texture that owns its NativeImage.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    /**
     * Unlike Minecraft's, this does not upload the pixels to a GL texture.
     */
    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public NativeImage m_117991_() {
        return this.pixels;
    }

    @Override
    public void close() {
        this.pixels.close();
    }
}
