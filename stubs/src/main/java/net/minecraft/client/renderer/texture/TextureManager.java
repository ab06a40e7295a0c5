// Stand-in for Minecraft's TextureManager: registers, looks up, replaces and releases textures.
package net.minecraft.client.renderer.texture;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextureManager {
    private static final Logger LOGGER = LogManager.getLogger("TextureManager");
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture m_174786_(ResourceLocation location, AbstractTexture fallback) {
        return this.textures.getOrDefault(location, fallback);
    }

    /** The texture registered at the location, else a texture of that resource, registered under it. */
    public AbstractTexture m_118506_(ResourceLocation location) {
        AbstractTexture texture = this.textures.get(location);
        if (texture == null) {
            texture = new SimpleTexture();
            this.m_118495_(location, texture);
        }
        return texture;
    }

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        LOGGER.info("Registered texture {}", location);
        AbstractTexture replaced = this.textures.put(location, texture);
        if (replaced != null && replaced != texture) {
            replaced.close();
        }
    }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture released = this.textures.remove(location);
        if (released != null) {
            LOGGER.info("Released texture {}", location);
            released.close();
        }
    }

    /** The registered textures, for the game's own listing. */
    public Map<ResourceLocation, AbstractTexture> textures() {
        return Collections.unmodifiableMap(this.textures);
    }
}
