/*
 * Deduplicates overlay images by exact pixel content and manages the lifetime of the shared
 * copies. acquire copies the caller's image, fingerprints its bytes, compares them against entries
 * in the bucket for that format, size and fingerprint, and returns a lease on either a matching
 * entry or a newly published one. Lease counts and short-lived pins decide when an entry leaves
 * the index and when its image or texture is released. Textures are created lazily through the
 * dispatcher when materializePinned is called, and cleanup is handed to that dispatcher too.
 * Counters and flags change only under the single lock, and Configuration lets every external step
 * be swapped out.
 */
package journeymap.client.texture;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import journeymap.api.services.Services;
import journeymap.common.Journeymap;
import journeymap.common.helper.JMResourceLocation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.ApiStatus;
import org.lwjgl.system.MemoryUtil;

/**
 * Owns shared immutable native images for overlays.
 */
@ApiStatus.Internal
public final class SharedOverlayImageManager {

    /**
     * A 128-bit Murmur3 hash only narrows the search, so a collision costs an extra byte
     * comparison, never a wrong reuse.
     */
    private static final HashFunction NATIVE_IMAGE_HASH = Hashing.murmur3_128();
    /**
     * Created once at class initialisation with the production configuration.
     */
    private static final SharedOverlayImageManager INSTANCE = new SharedOverlayImageManager(Configuration.production());

    /**
     * Guards entriesByKey and the counters and flags of every Entry; no callback into the
     * configuration is made while holding it except the web map check during release.
     */
    private final Object lock = new Object();
    private final Configuration configuration;
    /**
     * Each key maps to a list, because two different images whose fingerprints collide share one
     * key and are told apart only by byte comparison.
     */
    private final Map<ImageKey, Bucket> entriesByKey = new HashMap<>();

    /**
     * Package-private so a different Configuration can be injected in place of the production one.
     */
    SharedOverlayImageManager(Configuration configuration) {
        this.configuration = configuration;
    }

    public static SharedOverlayImageManager getInstance() {
        return INSTANCE;
    }

    /**
     * True only when a web map service existed when the production configuration was built, or
     * when an injected configuration supplies a check.
     */
    public boolean isWebMapAvailable() {
        return this.configuration.webMapMayBeServing != null;
    }

    /**
     * Acquires an image by exact deterministic pixel equality. The supplied image is fully copied
     * before this manager can publish any shared backing, so the caller may close its image at any
     * time after this method returns.
     */
    @SuppressWarnings("resource")
    public SharedOverlayImageLease acquire(NativeImage source) {
        Objects.requireNonNull(source, "source");
        NativeImage candidate = null;
        try {
            // The copy is made first, so the stored entry never shares memory with the caller's
            // image.
            candidate = this.configuration.copier.copy(source);
            ByteBuffer candidatePixels = this.configuration.pixelReader.pixels(candidate);
            // duplicate().clear() hashes the whole buffer from position 0 to its capacity without
            // moving the position or limit of candidatePixels, which later comparisons reuse.
            Fingerprint fingerprint = this.configuration.hasher.hash(candidatePixels.duplicate().clear());
            ImageKey key = new ImageKey(candidate.m_85102_(), candidate.m_84982_(), candidate.m_85084_(), fingerprint);
            // Optimistic retry: the search compares bytes outside the lock, and publishing
            // succeeds only if the bucket and its revision are unchanged since then; otherwise
            // another thread added or removed an entry in this bucket and the search runs again.
            while (true) {
                SearchResult search = this.search(key, candidatePixels);
                if (search.lease != null) {
                    NativeImage duplicateCandidate = candidate;
                    // Clearing candidate before closing the duplicate keeps the catch block from
                    // closing it a second time.
                    candidate = null;
                    closeCandidateAfterHit(duplicateCandidate, search.lease);
                    return search.lease;
                }
                SharedOverlayImageLease published = this.publishIfUnchanged(
                        key, candidate, candidatePixels, search.bucket, search.revision);
                if (published != null) {
                    // The new entry now owns the copy, so the catch block must not close it.
                    candidate = null;
                    return published;
                }
            }
        } catch (Throwable failure) {
            // Closes the copy only while this method still owns it, then rethrows the original
            // failure.
            closeAfterFailure(candidate, failure);
            throw propagate(failure);
        }
    }

    /**
     * A pin holds off cleanup, which runs only once pins reach zero, so an entry's buffers stay
     * readable while in use.
     */
    void pin(Entry entry) {
        synchronized (this.lock) {
            entry.pins++;
        }
    }

    /**
     * Dropping the last pin may make an already requested cleanup due; it is queued after the lock
     * is released.
     */
    void unpin(Entry entry) {
        Entry cleanup;
        synchronized (this.lock) {
            if (entry.pins <= 0) {
                throw new IllegalStateException("Shared overlay image pin count underflow");
            }
            entry.pins--;
            cleanup = this.requestCleanupScheduleLocked(entry);
        }
        this.enqueueCleanup(cleanup);
    }

    /**
     * Dropping the last lease normally removes the entry from the index and requests cleanup,
     * unless it was published for the web map and the web map may still be serving.
     */
    void release(Entry entry) {
        Entry cleanup;
        synchronized (this.lock) {
            if (entry.leases <= 0) {
                throw new IllegalStateException("Shared overlay image lease count underflow");
            }
            entry.leases--;
            cleanup = this.requestCleanupAfterReleaseLocked(entry);
        }
        this.enqueueCleanup(cleanup);
    }

    void publishForWebMap(Entry entry) {
        // Unlocked fast path on the volatile flag; the flag is checked again under the lock before
        // it is set.
        if (this.configuration.webMapMayBeServing == null || entry.publishedForWebMap) {
            return;
        }
        synchronized (this.lock) {
            if (entry.publishedForWebMap) {
                return;
            }
            // Only a registered texture may be exposed, and only while the entry is still indexed,
            // leased and not marked for cleanup.
            if (!(entry.terminal instanceof MaterializedOverlayImage)) {
                throw new IllegalStateException("Only a materialized shared overlay image can be published");
            }
            if (!entry.indexed || entry.leases <= 0 || entry.cleanupRequested) {
                throw new IllegalStateException("Shared overlay image is no longer publishable");
            }
            entry.publishedForWebMap = true;
        }
    }

    /**
     * Does nothing without web map support; otherwise runs the batch cleanup on the dispatcher's
     * thread and waits for it to finish.
     */
    void cleanupAfterWebMapStop() {
        BooleanSupplier webMapMayBeServing = this.configuration.webMapMayBeServing;
        if (webMapMayBeServing == null) {
            return;
        }
        this.configuration.dispatcher.executeOrWait(() -> {
            this.cleanupAfterWebMapStopOnClientThread(webMapMayBeServing);
            return null;
        });
    }

    MaterializedOverlayImage materializePinned(Entry entry) {
        // Reads the volatile terminal without the lock so repeated calls after materialization
        // avoid the dispatcher.
        Object terminal = entry.terminal;
        if (terminal instanceof MaterializedOverlayImage materialized) {
            return materialized;
        }
        if (terminal instanceof FailedMaterialization failed) {
            throw propagate(failed.failure);
        }
        return this.configuration.dispatcher.executeOrWait(() -> this.materializeOnClientThread(entry));
    }

    @SuppressWarnings("resource")
    private MaterializedOverlayImage materializeOnClientThread(Entry entry) {
        // Checked again, because another queued call may have finished or failed this entry first.
        Object terminal = entry.terminal;
        if (terminal instanceof MaterializedOverlayImage materialized) {
            return materialized;
        }
        if (terminal instanceof FailedMaterialization failed) {
            throw propagate(failed.failure);
        }

        NativeImage pendingImage;
        synchronized (this.lock) {
            pendingImage = entry.pendingImage;
        }
        // A null pending image here means cleanup has already taken the image.
        if (pendingImage == null) {
            throw new IllegalStateException("Pending shared overlay image has no native image");
        }

        DynamicTexture texture;
        try {
            texture = this.configuration.textureFactory.create(entry.location, pendingImage);
            if (texture == null) {
                throw new IllegalStateException("Shared overlay image texture factory returned null");
            }
        } catch (Throwable failure) {
            // Records the failure as the entry's terminal state, removes it from the index and
            // schedules cleanup, so later calls rethrow the same failure.
            this.publishFailure(entry, failure);
            throw propagate(failure);
        }

        // From here the texture holds the image, so cleanup closes the texture instead of the
        // pending image.
        synchronized (this.lock) {
            entry.pendingImage = null;
            entry.texture = texture;
        }

        try {
            this.configuration.registrar.register(entry.location, texture);
        } catch (Throwable failure) {
            // terminal is still null here, so the failure is recorded; cleanup will close the
            // unregistered texture because releaseRegistered stays false.
            this.publishFailure(entry, failure);
            throw propagate(failure);
        }

        MaterializedOverlayImage materialized = new MaterializedOverlayImage(entry.location, texture);
        synchronized (this.lock) {
            // Set last, so the lock-free fast paths only ever see a texture that has been
            // registered.
            entry.terminal = materialized;
        }
        return materialized;
    }

    /**
     * Works in three steps: snapshot and pin the bucket's entries under the lock, compare bytes
     * without the lock, then take a lease and unpin under the lock.
     */
    private SearchResult search(ImageKey key, ByteBuffer candidatePixels) {
        Bucket bucket;
        long revision;
        Entry[] snapshot;
        Entry match;
        Throwable comparisonFailure;
        synchronized (this.lock) {
            bucket = this.entriesByKey.get(key);
            if (bucket == null || bucket.entries.isEmpty()) {
                // A missing bucket is reported with revision 0; publishIfUnchanged then accepts
                // only if the key still has no bucket.
                return new SearchResult(null, bucket, 0L);
            }
            revision = bucket.revision;
            snapshot = bucket.entries.toArray(Entry[]::new);
            for (Entry candidate : snapshot) {
                // Pins stop cleanup from nulling the pixel buffers while they are compared without
                // the lock.
                candidate.pins++;
            }
            match = null;
            comparisonFailure = null;
        }

        try {
            for (Entry candidate : snapshot) {
                // Each side gets a fresh duplicate from position 0, so comparisons never disturb
                // each other's positions.
                if (this.configuration.comparator.matches(
                        candidatePixels.duplicate().clear(),
                        candidate.pixels.duplicate().clear())) {
                    match = candidate;
                    break;
                }
            }
        } catch (Throwable failure) {
            comparisonFailure = failure;
        }

        SharedOverlayImageLease lease = null;
        ArrayList<Entry> cleanups = null;
        synchronized (this.lock) {
            // The match may have been removed from the index or failed during comparison; the
            // bucket's revision then no longer matches, so publishing is refused and acquire
            // searches again.
            if (comparisonFailure == null && match != null && match.indexed
                    && !(match.terminal instanceof FailedMaterialization)) {
                match.leases++;
                lease = new SharedOverlayImageLease(this, match);
            }
            // Every snapshot entry is unpinned, even after a failed comparison, and any that
            // became due for cleanup are collected.
            for (Entry candidate : snapshot) {
                candidate.pins--;
                Entry cleanup = this.requestCleanupScheduleLocked(candidate);
                if (cleanup != null) {
                    if (cleanups == null) {
                        cleanups = new ArrayList<>();
                    }
                    cleanups.add(cleanup);
                }
            }
        }
        this.enqueueCleanups(cleanups);
        if (comparisonFailure != null) {
            // Thrown only after the unpins above, so a failing comparator leaves no pins behind.
            throw propagate(comparisonFailure);
        }
        return new SearchResult(lease, bucket, revision);
    }

    private SharedOverlayImageLease publishIfUnchanged(
            ImageKey key,
            NativeImage candidate,
            ByteBuffer candidatePixels,
            Bucket expectedBucket,
            long expectedRevision) {
        synchronized (this.lock) {
            Bucket bucket = this.entriesByKey.get(key);
            // A different bucket object or a changed revision means the search result is stale;
            // null makes acquire retry.
            if (bucket != expectedBucket || (bucket != null && bucket.revision != expectedRevision)) {
                return null;
            }
            if (bucket == null) {
                bucket = new Bucket();
                this.entriesByKey.put(key, bucket);
            }
            ResourceLocation location = this.nextIdentifier();
            Entry entry = new Entry(key, location, candidate, candidatePixels);
            // The one initial lease belongs to the lease returned below.
            entry.leases = 1;
            entry.indexed = true;
            bucket.entries.add(entry);
            // Bumping the revision makes any search that began earlier retry instead of publishing
            // a second copy of the same pixels.
            bucket.revision++;
            return new SharedOverlayImageLease(this, entry);
        }
    }

    private void publishFailure(Entry entry, Throwable failure) {
        Entry cleanup;
        boolean report = false;
        synchronized (this.lock) {
            // Only the first failure is recorded, reported and scheduled; later calls leave
            // cleanup null.
            if (entry.terminal == null) {
                entry.terminal = new FailedMaterialization(failure);
                this.removeFromIndexLocked(entry);
                // Cleanup is requested even while leases remain; lease holders see the failure
                // through terminal instead.
                entry.cleanupRequested = true;
                cleanup = this.requestCleanupScheduleLocked(entry);
                report = true;
            } else {
                cleanup = null;
            }
        }
        if (report) {
            this.reportFailure(entry.location, "materialize", failure);
        }
        this.enqueueCleanup(cleanup);
    }

    /**
     * Each removal bumps the revision, and an emptied bucket is dropped from the map, so a search
     * holding the old bucket fails the identity check.
     */
    private void removeFromIndexLocked(Entry entry) {
        if (!entry.indexed) {
            return;
        }
        Bucket bucket = this.entriesByKey.get(entry.key);
        if (bucket != null) {
            bucket.entries.remove(entry);
            bucket.revision++;
            if (bucket.entries.isEmpty()) {
                this.entriesByKey.remove(entry.key);
            }
        }
        entry.indexed = false;
    }

    private Entry requestCleanupAfterReleaseLocked(Entry entry) {
        if (entry.cleanupRequested) {
            return this.requestCleanupScheduleLocked(entry);
        }
        if (entry.leases != 0) {
            return null;
        }
        BooleanSupplier webMapMayBeServing = this.configuration.webMapMayBeServing;
        // The entry stays indexed at zero leases only if it was published for the web map and the
        // check reports it may be serving, so a later acquire can reuse it; in every other case it
        // is unindexed and marked for cleanup.
        if (!entry.publishedForWebMap
                || webMapMayBeServing == null
                || !webMapMayBeServing.getAsBoolean()) {
            this.removeFromIndexLocked(entry);
            entry.cleanupRequested = true;
        }
        return this.requestCleanupScheduleLocked(entry);
    }

    /**
     * Schedulable only when requested, unpinned, not already queued and not yet cleaned;
     * cleanupScheduled keeps at most one queued task per entry.
     */
    private Entry requestCleanupScheduleLocked(Entry entry) {
        if (!entry.cleanupRequested
                || entry.pins != 0
                || entry.cleanupScheduled
                || entry.cleaned) {
            return null;
        }
        entry.cleanupScheduled = true;
        return entry;
    }

    private void enqueueCleanups(List<Entry> entries) {
        if (entries == null) {
            return;
        }
        for (Entry entry : entries) {
            this.enqueueCleanup(entry);
        }
    }

    private void enqueueCleanup(Entry entry) {
        if (entry == null) {
            return;
        }
        try {
            this.configuration.dispatcher.enqueue(() -> {
                Throwable failure = this.cleanupOnClientThread(entry);
                if (failure != null) {
                    this.reportFailure(entry.location, "cleanup", failure);
                }
            });
        } catch (Throwable failure) {
            // If the dispatcher refuses the task, the flag is reset so a later unpin or release
            // can schedule cleanup again; the failure is reported, not thrown.
            synchronized (this.lock) {
                entry.cleanupScheduled = false;
            }
            this.reportFailure(entry.location, "schedule cleanup", failure);
        }
    }

    @SuppressWarnings("resource")
    @Nullable
    private Throwable cleanupOnClientThread(Entry entry) {
        NativeImage pendingImage;
        DynamicTexture texture;
        boolean releaseRegistered;
        synchronized (this.lock) {
            entry.cleanupScheduled = false;
            // Checked again under the lock because a lease holder may have pinned the entry after
            // scheduling; the final unpin then schedules cleanup anew.
            if (!entry.cleanupRequested || entry.pins != 0 || entry.cleaned) {
                return null;
            }
            // Buffers are detached under the lock so no later search or materialization can reach
            // them once cleaned is set.
            entry.cleaned = true;
            pendingImage = entry.pendingImage;
            texture = entry.texture;
            releaseRegistered = entry.terminal instanceof MaterializedOverlayImage;
            entry.pendingImage = null;
            entry.pixelImage = null;
            entry.pixels = null;
            entry.texture = null;
        }
        try {
            // Exactly one resource is released: the registered location through the releaser,
            // otherwise the unregistered texture, otherwise the pending image.
            if (releaseRegistered) {
                this.configuration.releaser.release(entry.location);
            } else if (texture != null) {
                texture.close();
            } else if (pendingImage != null) {
                pendingImage.close();
            }
            return null;
        } catch (Throwable failure) {
            // Returned rather than thrown so the batch cleanup can gather every failure.
            return failure;
        }
    }

    private void cleanupAfterWebMapStopOnClientThread(BooleanSupplier webMapMayBeServing) {
        // Refuses to run while the web map may still be serving, since published entries could
        // still be read.
        if (webMapMayBeServing.getAsBoolean()) {
            throw new IllegalStateException("Cannot clean published overlay images while WebMap may be serving");
        }
        ArrayList<Entry> cleanupBatch = new ArrayList<>();
        synchronized (this.lock) {
            ArrayList<Entry> snapshot = new ArrayList<>();
            for (Bucket bucket : this.entriesByKey.values()) {
                snapshot.addAll(bucket.entries);
            }
            for (Entry entry : snapshot) {
                // Only leaseless published entries are removed here; entries still pinned are
                // marked and get cleaned when their last pin drops.
                if (entry.indexed && entry.publishedForWebMap && entry.leases == 0) {
                    this.removeFromIndexLocked(entry);
                    entry.cleanupRequested = true;
                    Entry cleanup = this.requestCleanupScheduleLocked(entry);
                    if (cleanup != null) {
                        cleanupBatch.add(cleanup);
                    }
                }
            }
        }

        Throwable first = null;
        ResourceLocation firstLocation = null;
        for (Entry entry : cleanupBatch) {
            // Runs cleanup directly, since this method already runs on the dispatcher's thread.
            Throwable failure = this.cleanupOnClientThread(entry);
            if (failure == null) {
                continue;
            }
            // The first failure is reported with the others attached as suppressed.
            if (first == null) {
                first = failure;
                firstLocation = entry.location;
            } else if (first != failure) {
                first.addSuppressed(failure);
            }
        }
        if (first != null) {
            this.reportFailure(firstLocation, "cleanup after WebMap stop", first);
        }
    }

    private ResourceLocation nextIdentifier() {
        // Locations stay unique within a process through a random token plus a counter, for
        // example generation 1 gives the path ending in /1.png.
        long generation = this.configuration.generation.incrementAndGet();
        return JMResourceLocation.fromNamespaceAndPath(
                "fake",
                "journeymap/overlay/native/" + this.configuration.processToken + "/" + Long.toUnsignedString(generation) + ".png"
        );
    }

    private static ByteBuffer readPixels(NativeImage image) {
        // Width times height times the format's per-pixel factor, for example 16 by 16 with a
        // factor of 4 gives 1024 bytes.
        int size = image.m_84982_() * image.m_85084_() * image.m_85102_().m_85161_();
        // The buffer views the image's native memory directly, so it is valid only while that
        // image stays open.
        return MemoryUtil.memByteBuffer(image.f_84964_, size);
    }

    @SuppressWarnings("resource")
    private static void closeCandidateAfterHit(NativeImage candidate, SharedOverlayImageLease lease) {
        try {
            candidate.close();
        } catch (Throwable failure) {
            try {
                lease.close();
            } catch (Throwable rollbackFailure) {
                if (failure != rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                }
            }
            throw propagate(failure);
        }
    }

    @SuppressWarnings("resource")
    private static void closeAfterFailure(NativeImage image, Throwable failure) {
        if (image == null) {
            return;
        }
        try {
            // A failure while closing is attached to the original as suppressed rather than
            // replacing it.
            image.close();
        } catch (Throwable cleanupFailure) {
            if (failure != cleanupFailure) {
                failure.addSuppressed(cleanupFailure);
            }
        }
    }

    private void reportFailure(ResourceLocation location, String operation, Throwable failure) {
        try {
            this.configuration.failureReporter.report(location, operation, failure);
        } catch (Throwable reporterFailure) {
            // Failure reporting must not hide the original lifecycle failure.
        }
    }

    /**
     * Errors are thrown at once, runtime exceptions are returned as they are, and checked
     * throwables are wrapped; callers write throw propagate(...).
     */
    private static RuntimeException propagate(Throwable failure) {
        if (failure instanceof RuntimeException runtimeException) {
            return runtimeException;
        }
        if (failure instanceof Error error) {
            throw error;
        }
        return new RuntimeException(failure);
    }

    /**
     * Counts indexed entries only; entries already removed from the index are not included.
     */
    int activeEntryCount() {
        synchronized (this.lock) {
            int count = 0;
            for (Bucket bucket : this.entriesByKey.values()) {
                count += bucket.entries.size();
            }
            return count;
        }
    }

    /**
     * Sums leases over indexed entries only, so leases on removed or failed entries are not
     * counted.
     */
    int activeLeaseCount() {
        synchronized (this.lock) {
            int count = 0;
            for (Bucket bucket : this.entriesByKey.values()) {
                for (Entry entry : bucket.entries) {
                    count += entry.leases;
                }
            }
            return count;
        }
    }

    /**
     * Equal keys do not imply equal pixels; the byte comparison in search decides.
     */
    private record ImageKey(NativeImage.Format format, int width, int height, Fingerprint fingerprint) {
    }

    /**
     * MurmurHash3 x64 128-bit fingerprint. The value is only an index; byte equality decides reuse.
     */
    record Fingerprint(long high, long low) {
    }

    /**
     * One shared image; it stays indexed while reusable and is released exactly once, when cleanup
     * runs with no pins left.
     */
    static final class Entry {
        private final ImageKey key;
        private final ResourceLocation location;
        private NativeImage pixelImage;
        private ByteBuffer pixels;
        private NativeImage pendingImage;
        private DynamicTexture texture;
        /**
         * Null while pending, then either a MaterializedOverlayImage or a FailedMaterialization;
         * volatile so the fast paths can read it without the lock.
         */
        private volatile Object terminal;
        private volatile boolean publishedForWebMap;
        /**
         * Number of outstanding leases; the last release normally triggers removal from the index.
         */
        private int leases;
        private int pins;
        private boolean indexed;
        /**
         * Once set it stays set; cleaned then marks that the resources have already been released.
         */
        private boolean cleanupRequested;
        private boolean cleanupScheduled;
        private boolean cleaned;

        private Entry(ImageKey key, ResourceLocation location, NativeImage image, ByteBuffer pixels) {
            this.key = key;
            this.location = location;
            this.pixelImage = image;
            this.pixels = pixels;
            this.pendingImage = image;
        }
    }

    /**
     * revision goes up on every add or remove, letting publishIfUnchanged detect changes made
     * since a search.
     */
    private static final class Bucket {
        private final ArrayList<Entry> entries = new ArrayList<>();
        private long revision;
    }

    /**
     * lease is non-null on a hit; otherwise bucket and revision record what the search saw.
     */
    private record SearchResult(SharedOverlayImageLease lease, Bucket bucket, long revision) {
    }

    /**
     * Keeps the failure so later materialize calls rethrow the same throwable.
     */
    private record FailedMaterialization(Throwable failure) {
    }

    @FunctionalInterface
    interface ImageCopier {
        NativeImage copy(NativeImage source);
    }

    @FunctionalInterface
    interface PixelReader {
        /**
         * The returned buffer is stored in the entry and compared later, so it must stay valid
         * while the image is open.
         */
        ByteBuffer pixels(NativeImage image);
    }

    @FunctionalInterface
    interface ImageHasher {
        Fingerprint hash(ByteBuffer pixels);
    }

    @FunctionalInterface
    interface PixelComparator {
        /**
         * Both buffers arrive positioned at 0 with the limit at capacity.
         */
        boolean matches(ByteBuffer first, ByteBuffer second);
    }

    @FunctionalInterface
    interface TextureFactory {
        DynamicTexture create(ResourceLocation location, NativeImage image);
    }

    @FunctionalInterface
    interface TextureRegistrar {
        void register(ResourceLocation location, DynamicTexture texture);
    }

    @FunctionalInterface
    interface TextureReleaser {
        /**
         * Used instead of closing the texture once it has been registered.
         */
        void release(ResourceLocation location);
    }

    @FunctionalInterface
    interface FailureReporter {
        void report(ResourceLocation location, String operation, Throwable failure);
    }

    static final class Configuration {
        private final ImageCopier copier;
        private final PixelReader pixelReader;
        private final ImageHasher hasher;
        private final PixelComparator comparator;
        private final OverlayTextureDispatcher dispatcher;
        private final TextureFactory textureFactory;
        private final TextureRegistrar registrar;
        private final TextureReleaser releaser;
        private final FailureReporter failureReporter;
        private final String processToken;
        private final AtomicLong generation;
        @Nullable
        private final BooleanSupplier webMapMayBeServing;

        Configuration(
                ImageCopier copier,
                PixelReader pixelReader,
                ImageHasher hasher,
                PixelComparator comparator,
                OverlayTextureDispatcher dispatcher,
                TextureFactory textureFactory,
                TextureRegistrar registrar,
                TextureReleaser releaser,
                FailureReporter failureReporter,
                String processToken,
                AtomicLong generation,
                @Nullable BooleanSupplier webMapMayBeServing) {
            this.copier = copier;
            this.pixelReader = pixelReader;
            this.hasher = hasher;
            this.comparator = comparator;
            this.dispatcher = dispatcher;
            this.textureFactory = textureFactory;
            this.registrar = registrar;
            this.releaser = releaser;
            this.failureReporter = failureReporter;
            this.processToken = processToken;
            this.generation = generation;
            this.webMapMayBeServing = webMapMayBeServing;
        }

        /**
         * The generation counter starts at zero and the token is a fresh random UUID, so
         * identifiers differ between runs.
         */
        private static Configuration production() {
            return new Configuration(
                    ImageUtil::copyImage,
                    SharedOverlayImageManager::readPixels,
                    SharedOverlayImageManager::hash,
                    SharedOverlayImageManager::matches,
                    OverlayTextureDispatcher.production(),
                    (location, image) -> new DynamicTexture(image),
                    (location, texture) -> Minecraft.m_91087_().m_91097_().m_118495_(location, texture),
                    location -> Minecraft.m_91087_().m_91097_().m_118513_(location),
                    (location, operation, failure) -> Journeymap.getLogger().error(
                            "Failed to {} shared overlay image {}", operation, location, failure
                    ),
                    UUID.randomUUID().toString(),
                    new AtomicLong(),
                    Services.WEB_MAP_SERVICE == null
                            ? null
                            : WebMapTextureLifecycleCoordinator.getInstance()::mayBeServing
            );
        }
    }

    private static Fingerprint hash(ByteBuffer pixels) {
        // Hashes the bytes from the buffer's position to its limit; acquire passes a cleared
        // duplicate.
        HashCode hash = NATIVE_IMAGE_HASH.hashBytes(pixels);
        // The 16 hash bytes are split into two big-endian longs, the first eight forming high.
        ByteBuffer bytes = ByteBuffer.wrap(hash.asBytes()).order(ByteOrder.BIG_ENDIAN);
        return new Fingerprint(bytes.getLong(), bytes.getLong());
    }

    private static boolean matches(ByteBuffer first, ByteBuffer second) {
        // mismatch returns -1 only when the remaining bytes are equal and equally long, so buffers
        // of different sizes never match.
        return first.mismatch(second) == -1;
    }
}
