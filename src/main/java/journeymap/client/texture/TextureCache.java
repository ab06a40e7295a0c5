/*
 * Reads a game resource into a NativeImage. A missing resource becomes a FileNotFoundException
 * naming the location, and the stream is closed after decoding even if decoding throws.
 */
package journeymap.client.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public final class TextureCache {
    private TextureCache() {
    }

    /** The image of a resource, read through the game's resources. */
    public static NativeImage resolveImage(ResourceLocation location) throws IOException {
        var resource = Minecraft.m_91087_().m_91098_().m_213713_(location)
                .orElseThrow(() -> new FileNotFoundException("No resource " + location));
        try (InputStream stream = resource.m_215507_()) {
            return NativeImage.m_85058_(stream);
        }
    }
}
