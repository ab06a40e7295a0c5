package journeymap.client.texture;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One holder's claim on a shared overlay image; the entry is released when its last lease closes.
 */
public final class SharedOverlayImageLease implements AutoCloseable {
    private final SharedOverlayImageManager manager;
    private final SharedOverlayImageManager.Entry entry;
    private final AtomicBoolean closed = new AtomicBoolean();

    SharedOverlayImageLease(SharedOverlayImageManager manager, SharedOverlayImageManager.Entry entry) {
        this.manager = manager;
        this.entry = entry;
    }

    /** Makes the image a registered texture, once for all leases of the entry. */
    public MaterializedOverlayImage materialize() {
        this.manager.pin(this.entry);
        try {
            return this.manager.materializePinned(this.entry);
        } finally {
            this.manager.unpin(this.entry);
        }
    }

    public void publishForWebMap() {
        this.manager.publishForWebMap(this.entry);
    }

    @Override
    public void close() {
        if (this.closed.compareAndSet(false, true)) {
            this.manager.release(this.entry);
        }
    }
}
