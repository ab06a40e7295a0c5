/*
 * Turns a DynamicTexture into a shared overlay image the web map can use. The constructor acquires
 * a lease on it and materializes it at once. location and publishForWebMap refuse to work once
 * close has run.
 */
package journeymap.client.texture;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * A shared-image lease on a pixel copy of a texture that the web map cannot read from the resources.
 */
public final class WebMapTextureAdapterLease implements AutoCloseable {
    private final SharedOverlayImageLease lease;
    private final MaterializedOverlayImage copy;
    private volatile boolean closed;

    public WebMapTextureAdapterLease(DynamicTexture texture) {
        this.lease = SharedOverlayImageManager.getInstance().acquire(texture.m_117991_());
        try {
            this.copy = this.lease.materialize();
        } catch (RuntimeException failure) {
            this.lease.close();
            throw failure;
        }
    }

    public ResourceLocation location() {
        if (this.closed) {
            throw new IllegalStateException("WebMap texture adapter lease is closed");
        }
        return this.copy.location();
    }

    public ResourceLocation publishForWebMap() {
        ResourceLocation location = this.location();
        this.lease.publishForWebMap();
        return location;
    }

    @Override
    public synchronized void close() {
        if (!this.closed) {
            // closed is set before the lease is released, so a later location call fails. Being
            // synchronized, concurrent closes release the lease only once.
            this.closed = true;
            this.lease.close();
        }
    }
}
