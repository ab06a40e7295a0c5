/*
 * Unit tests of SharedOverlayImageManager, with each collaborator replaced by a lambda over this
 * test's fields. Images are copied, their pixels are read as a ByteBuffer over native memory, and
 * two images count as equal when those buffers do not mismatch. Textures are created, registered
 * and unregistered through a map, and failures are recorded by operation name. The dispatcher
 * reports the client thread as current and queues posted tasks into clientQueue, which only
 * runClientQueue drains. Tests therefore check state both before and after draining, to see which
 * work the manager posts and which it does at once.
 */
package journeymap.client.texture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

class SharedOverlayImageManagerTest {
    /**
     * Tasks the manager posts through the dispatcher. Nothing runs them until a test calls
     * runClientQueue.
     */
    private final Queue<Runnable> clientQueue = new ArrayDeque<>();
    /**
     * Stands in for the texture manager. The unregister lambda removes an entry and closes its
     * texture.
     */
    private final Map<ResourceLocation, DynamicTexture> registered = new HashMap<>();
    /**
     * Operation names passed to the failure reporter, such as "materialize".
     */
    private final List<String> failures = new ArrayList<>();
    /**
     * Read through a supplier on every call, so a test can switch the web map on and off while the
     * manager runs.
     */
    private final AtomicBoolean webMapServing = new AtomicBoolean();
    private int texturesCreated;
    private boolean textureFactoryFails;

    /** Every image hashes alike, so that only the pixels tell entries apart. */
    private final SharedOverlayImageManager manager = new SharedOverlayImageManager(new SharedOverlayImageManager.Configuration(
            ImageUtil::copyImage,
            image -> MemoryUtil.memByteBuffer(image.f_84964_, image.m_84982_() * image.m_85084_() * 4),
            pixels -> new SharedOverlayImageManager.Fingerprint(0, 0),
            (first, second) -> first.mismatch(second) == -1,
            new OverlayTextureDispatcher(() -> true, this.clientQueue::add),
            (location, image) -> {
                // Makes materialize fail with IllegalStateException for as long as the flag is
                // set.
                if (this.textureFactoryFails) {
                    throw new IllegalStateException("no texture");
                }
                // Counts only textures that were actually created.
                this.texturesCreated++;
                return new DynamicTexture(image);
            },
            this.registered::put,
            location -> this.registered.remove(location).close(),
            (location, operation, failure) -> this.failures.add(operation),
            "test",
            new AtomicLong(),
            this.webMapServing::get));

    private static NativeImage image(int width, int height, int abgr) {
        // Allocated without zeroing, so the loop below writes every pixel before the image is
        // used.
        NativeImage image = new NativeImage(width, height, false);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.m_84988_(x, y, abgr);
            }
        }
        return image;
    }

    private void runClientQueue() {
        // The queue is checked again after each task, so tasks posted while the queue drains are
        // run too.
        while (!this.clientQueue.isEmpty()) {
            this.clientQueue.poll().run();
        }
    }

    @Test
    void samePixelsShareOneEntryAndTextureOthersGetTheirOwn() {
        SharedOverlayImageLease red = this.manager.acquire(image(4, 4, 0xFF0000FF));
        SharedOverlayImageLease sameRed = this.manager.acquire(image(4, 4, 0xFF0000FF));
        MaterializedOverlayImage first = red.materialize();
        // Equal pixels give one shared entry, so both leases get the very same texture, and it is
        // created once.
        assertSame(first.texture(), sameRed.materialize().texture());
        assertEquals(1, this.texturesCreated);
        assertEquals(1, this.manager.activeEntryCount());
        assertEquals(2, this.manager.activeLeaseCount());

        SharedOverlayImageLease green = this.manager.acquire(image(4, 4, 0xFF00FF00));
        // The fingerprint is always (0, 0), so only the pixel comparison separates entries. Green
        // differs in colour, and 4x2 differs in byte length: 32 bytes against 64. That makes three
        // entries.
        SharedOverlayImageLease smallerRed = this.manager.acquire(image(4, 2, 0xFF0000FF));
        assertNotEquals(first.location(), green.materialize().location());
        assertNotEquals(first.location(), smallerRed.materialize().location());
        assertEquals(3, this.manager.activeEntryCount());
    }

    @Test
    void lastReleaseCleansTheEntryOnTheClientThread() {
        SharedOverlayImageLease lease = this.manager.acquire(image(2, 2, 0xFFFFFFFF));
        SharedOverlayImageLease other = this.manager.acquire(image(2, 2, 0xFFFFFFFF));
        MaterializedOverlayImage materialized = lease.materialize();
        lease.close();
        // A second close of the same lease changes nothing. The texture stays registered because
        // `other` still holds the entry.
        lease.close();
        this.runClientQueue();
        assertEquals(1, this.registered.size());
        other.close();
        // The last release drops the entry at once, yet the texture stays registered until the
        // posted task runs.
        assertEquals(0, this.manager.activeEntryCount());
        assertEquals(1, this.registered.size());
        this.runClientQueue();
        assertEquals(Map.of(), this.registered);
        // An address of 0 shows the image memory was freed, because NativeImage.close sets it to
        // 0.
        assertEquals(0, materialized.texture().m_117991_().f_84964_);
    }

    @Test
    void failedMaterializationIsNotHandedOutAgain() {
        this.textureFactoryFails = true;
        SharedOverlayImageLease failed = this.manager.acquire(image(2, 2, 0xFF123456));
        assertThrows(IllegalStateException.class, failed::materialize);
        // Both calls throw, but the failure is reported once.
        assertThrows(IllegalStateException.class, failed::materialize);
        assertEquals(List.of("materialize"), this.failures);
        this.textureFactoryFails = false;
        SharedOverlayImageLease retried = this.manager.acquire(image(2, 2, 0xFF123456));
        // With the failed lease still open, the count is one, and the retry below materializes. So
        // the failed entry is not reused for these pixels.
        assertEquals(1, this.manager.activeEntryCount());
        retried.materialize();
        // Closing the failed lease leaves the retried texture registered.
        failed.close();
        this.runClientQueue();
        assertEquals(1, this.registered.size());
    }

    @Test
    void releasedWebMapEntryStaysUntilCleanupAfterWebMapStop() {
        this.webMapServing.set(true);
        SharedOverlayImageLease lease = this.manager.acquire(image(2, 2, 0xFFABCDEF));
        lease.materialize();
        // Publishing for the web map keeps the entry alive beyond its last lease while the web map
        // serves.
        lease.publishForWebMap();
        lease.close();
        this.runClientQueue();
        assertEquals(1, this.manager.activeEntryCount());
        assertEquals(1, this.registered.size());
        // Cleanup is refused while the supplier still reports the web map as serving.
        assertThrows(IllegalStateException.class, this.manager::cleanupAfterWebMapStop);

        this.webMapServing.set(false);
        this.manager.cleanupAfterWebMapStop();
        assertEquals(0, this.manager.activeEntryCount());
        // No queue drain is needed here, unlike the release path: the registry is empty straight
        // after the call.
        assertEquals(Map.of(), this.registered);
    }
}
