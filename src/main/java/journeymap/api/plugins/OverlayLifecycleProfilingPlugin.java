/*
 * Builds large, removable overlay workloads through the client API and times how long it takes to
 * create, move, re-show and remove them. Fullscreen buttons lead to create, profile and clear
 * handlers. Each handler checks for a client API, a local player, the Level.f_46428_ dimension and
 * an idle state, then calls a package-level scenario method. Those methods fill one of three
 * tracking lists: polygons sharing one NativeImage, polygons naming an image resource, or markers
 * sharing one MapImage. Only one scenario can exist at a time, because hasActiveScenario inspects
 * every list and shared image. Results come back as records and reach the user through message,
 * and a mapping-stopped event clears whatever is left.
 */
package journeymap.api.plugins;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import journeymap.api.common.PluginHelper;
import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.event.FullscreenDisplayEvent;
import journeymap.api.v2.client.event.MappingEvent;
import journeymap.api.v2.client.fullscreen.IThemeButton;
import journeymap.api.v2.client.fullscreen.ThemeButtonDisplay;
import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.common.JourneyMapPlugin;
import journeymap.api.v2.common.event.ClientEventRegistry;
import journeymap.api.v2.common.event.FullscreenEventRegistry;
import journeymap.common.Journeymap;
import journeymap.common.helper.JMResourceLocation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

@JourneyMapPlugin(apiVersion = "2.0.0")
public class OverlayLifecycleProfilingPlugin implements IClientPlugin, IDevOnlyPlugin {
    /**
     * Polygons form an 80 by 50 grid of chunk squares, so each full batch shows 4000 overlays.
     */
    static final int POLYGON_COLUMNS = 80;
    static final int POLYGON_ROWS = 50;
    static final int POLYGON_COUNT = POLYGON_COLUMNS * POLYGON_ROWS;
    /**
     * Batches per creation profile; with 20 batches, 19 are removed again and only the last stays
     * shown.
     */
    static final int CREATION_PROFILE_ITERATIONS = 20;
    /**
     * Markers form an 80 by 50 grid one block apart, 4000 in all, and markerProfileApi requires
     * exactly that many before any marker profile runs.
     */
    static final int MARKER_COLUMNS = 80;
    static final int MARKER_ROWS = 50;
    static final int MARKER_COUNT = MARKER_COLUMNS * MARKER_ROWS;
    /**
     * Batch counts for the three marker profiles; each batch touches all 4000 markers, so 5000
     * position batches make 20,000,000 show calls.
     */
    static final int MARKER_POSITION_PROFILE_ITERATIONS = 5000;
    static final int MARKER_NO_OP_PROFILE_ITERATIONS = 8000;
    static final int MARKER_RECREATION_PROFILE_ITERATIONS = 800;

    private static final String MOD_ID = "journeymap_overlay_profiler";
    private static final ResourceLocation BUTTON_ICON = JMResourceLocation.fromNamespaceAndPath("journeymap", "ui/img/ico/day.png");
    /**
     * Image resource for the reload scenario; isReloadFixtureUsable decides whether it may be
     * offered and used.
     */
    static final ResourceLocation RELOAD_FIXTURE_TEXTURE = JMResourceLocation.fromNamespaceAndPath(MOD_ID, "reload/phase9.png");
    /**
     * Chunk width in blocks, used both to turn player coordinates into a chunk origin and to turn
     * chunk indices back into block bounds.
     */
    private static final int CHUNK_SIZE = 16;
    /**
     * Side in pixels of both the generated checkerboard image and the marker MapImage.
     */
    private static final int TEXTURE_SIZE = 16;

    /**
     * Called once per native-polygon batch; each image it returns is held in sharedNativeImage
     * until closeSharedNativeImage closes it.
     */
    private final Supplier<NativeImage> imageFactory;
    /**
     * Consulted when the buttons are built and again when the reload scenario is created, since
     * the answer can change in between.
     */
    private final BooleanSupplier reloadFixtureAvailable;
    /**
     * Overlays passed to show for each polygon scenario; the matching clear method removes them
     * and empties the list. Capacity is preset to one full batch.
     */
    private final List<PolygonOverlay> nativePolygons = new ArrayList<PolygonOverlay>(POLYGON_COUNT);
    private final List<PolygonOverlay> resourcePolygons = new ArrayList<PolygonOverlay>(POLYGON_COUNT);
    /**
     * Markers still possibly shown; when a removal fails, the failed entries stay here so a later
     * clear can retry them.
     */
    private final List<MarkerOverlay> resourceMarkers = new ArrayList<MarkerOverlay>(MARKER_COUNT);

    @Nullable
    private IClientAPI api;
    @Nullable
    private NativeImage sharedNativeImage;
    @Nullable
    private MapImage resourceMarkerImage;
    @Nullable
    private BlockPos resourceMarkerOrigin;
    /**
     * True when the markers sit at their shifted grid positions; updated only after a whole
     * position batch succeeds.
     */
    private boolean resourceMarkersShifted;
    /**
     * Set once all 4000 markers are shown, and cleared by any profiling failure or clear, so a
     * scenario in an uncertain state is never profiled again.
     */
    private boolean resourceMarkerScenarioReady;

    /**
     * Default wiring: the checkerboard factory and the live resource check.
     */
    public OverlayLifecycleProfilingPlugin() {
        this(OverlayLifecycleProfilingPlugin::createSharedNativeImage,
                OverlayLifecycleProfilingPlugin::isReloadFixtureUsable);
    }

    OverlayLifecycleProfilingPlugin(Supplier<NativeImage> imageFactory) {
        this(imageFactory, OverlayLifecycleProfilingPlugin::isReloadFixtureUsable);
    }

    /**
     * Both suppliers are required, so a null is rejected here rather than on first use.
     */
    OverlayLifecycleProfilingPlugin(Supplier<NativeImage> imageFactory, BooleanSupplier reloadFixtureAvailable) {
        this.imageFactory = Objects.requireNonNull(imageFactory, "imageFactory");
        this.reloadFixtureAvailable = Objects.requireNonNull(reloadFixtureAvailable, "reloadFixtureAvailable");
    }

    @Override
    public String getModId() {
        return MOD_ID;
    }

    @Override
    public void initialize(IClientAPI clientApi) {
        // When dev plugins are off, nothing is subscribed and api stays null, so no button or
        // mapping handler from this plugin runs.
        if (!PluginHelper.isDevPluginEnabled()) {
            return;
        }
        this.api = clientApi;
        // Both subscriptions are registered under MOD_ID.
        FullscreenEventRegistry.ADDON_BUTTON_DISPLAY_EVENT.subscribe(MOD_ID, this::onAddonButtons);
        ClientEventRegistry.MAPPING_EVENT.subscribe(MOD_ID, this::onMappingEvent);
        Journeymap.getLogger().info("[JMOverlayProfiler] Dev-only overlay lifecycle profiling plugin active.");
    }

    /**
     * Rebuilds the buttons on each display event; the reload button is left out whenever the
     * fixture check fails at that moment.
     */
    private void onAddonButtons(FullscreenDisplayEvent.AddonButtonDisplayEvent event) {
        ThemeButtonDisplay display = event.getThemeButtonDisplay();
        display.addThemeButton("JMProf native create", BUTTON_ICON, this::createNativePolygons);
        display.addThemeButton("JMProf native profile", BUTTON_ICON, this::profileNativePolygonCreation);
        display.addThemeButton("JMProf native clear", BUTTON_ICON, this::clearNativePolygons);
        display.addThemeButton("JMProf resource create", BUTTON_ICON, this::createResourcePolygons);
        display.addThemeButton("JMProf resource profile", BUTTON_ICON, this::profileResourcePolygonCreation);
        if (this.isReloadFixtureAvailableForDisplay()) {
            display.addThemeButton("JMProf reload create", BUTTON_ICON, this::createReloadResourcePolygons);
        }
        display.addThemeButton("JMProf resource clear", BUTTON_ICON, this::clearResourcePolygons);
        display.addThemeButton("JMProf marker create", BUTTON_ICON, this::createResourceMarkers);
        display.addThemeButton("JMProf marker position", BUTTON_ICON, this::profileResourceMarkerPositions);
        display.addThemeButton("JMProf marker noop", BUTTON_ICON, this::profileResourceMarkerNoOp);
        display.addThemeButton("JMProf marker recreate", BUTTON_ICON, this::profileResourceMarkerRecreation);
        display.addThemeButton("JMProf marker clear", BUTTON_ICON, this::clearResourceMarkers);
    }

    /**
     * Handler for the native create button: validates state, derives the player's chunk, builds
     * one 4000-polygon batch and reports the time taken.
     */
    private void createNativePolygons(IThemeButton button) {
        IClientAPI clientApi = this.api;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (clientApi == null || player == null) {
            message("Join a world before creating the profiling scenario.");
            return;
        }
        // Every scenario is tied to Level.f_46428_, and the same key is passed on as the overlay
        // dimension.
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            message("The native-polygon scenario must be created in the Overworld.");
            return;
        }
        // createNativePolygonScenario would throw in this case; checking here turns it into a chat
        // message instead.
        if (this.hasActiveScenario()) {
            message("Clear the current profiling scenario before creating another one.");
            return;
        }

        BlockPos playerPosition = player.m_20183_();
        // floorDiv keeps negative coordinates in the right chunk: block x -1 gives chunk -1 where
        // plain division gives 0. Example: x 37, z -20 gives chunk (2, -2).
        ChunkPos origin = new ChunkPos(Math.floorDiv(playerPosition.m_123341_(), CHUNK_SIZE),
                Math.floorDiv(playerPosition.m_123343_(), CHUNK_SIZE));
        // The timer covers only scenario creation, because elapsedMillis is evaluated right after
        // creation returns.
        long started = System.nanoTime();
        try {
            this.createNativePolygonScenario(clientApi, Level.f_46428_, origin, playerPosition.m_123342_());
            message("Created " + this.nativePolygons.size() + " native-image polygons in "
                    + elapsedMillis(started) + " ms. Use Day map type and zoom 4098.");
        } catch (Exception failure) {
            Journeymap.getLogger().warn("[JMOverlayProfiler] Native-polygon creation stopped after {} overlays.",
                    this.nativePolygons.size(), failure);
            message("Creation failed after " + this.nativePolygons.size()
                    + " polygons. Clear the partial scenario before retrying.");
        }
    }

    /**
     * Handler for the native profile button; it runs CREATION_PROFILE_ITERATIONS batches and
     * reports creation and cleanup time separately. The total callback time also covers loop and
     * timing overhead outside those two measured phases.
     */
    private void profileNativePolygonCreation(IThemeButton button) {
        IClientAPI clientApi = this.api;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (clientApi == null || player == null) {
            message("Join a world before profiling the native-polygon scenario.");
            return;
        }
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            message("The native-polygon scenario must be profiled in the Overworld.");
            return;
        }
        if (this.hasActiveScenario()) {
            message("Clear the current profiling scenario before profiling creation.");
            return;
        }

        BlockPos playerPosition = player.m_20183_();
        ChunkPos origin = new ChunkPos(Math.floorDiv(playerPosition.m_123341_(), CHUNK_SIZE),
                Math.floorDiv(playerPosition.m_123343_(), CHUNK_SIZE));
        long started = System.nanoTime();
        try {
            CreationProfileResult result = this.profileNativePolygonCreation(clientApi, Level.f_46428_, origin,
                    playerPosition.m_123342_(), CREATION_PROFILE_ITERATIONS);
            message("Profiled " + result.completedIterations() + " creation batches ("
                    + result.showCount() + " show calls): " + result.creationMillis()
                    + " ms creating and " + result.cleanupMillis() + " ms cleaning intermediate batches; "
                    + this.nativePolygons.size() + " polygons remain active. Total callback: "
                    + elapsedMillis(started) + " ms.");
        } catch (Exception failure) {
            Journeymap.getLogger().warn("[JMOverlayProfiler] Repeated native-polygon creation failed with {} overlays active.",
                    this.nativePolygons.size(), failure);
            message("Repeated creation failed with " + this.nativePolygons.size()
                    + " polygons active. Clear the scenario before retrying.");
        }
    }

    /**
     * The count is captured first because clearNativePolygonScenario empties the list even when
     * removals fail.
     */
    private void clearNativePolygons(IThemeButton button) {
        IClientAPI clientApi = this.api;
        if (clientApi == null) {
            return;
        }
        int count = this.nativePolygons.size();
        long started = System.nanoTime();
        RuntimeException failure = this.clearNativePolygonScenario(clientApi);
        if (failure == null) {
            message("Cleared " + count + " native-image polygons and closed their source image in "
                    + elapsedMillis(started) + " ms.");
        } else {
            Journeymap.getLogger().warn("[JMOverlayProfiler] Errors occurred while clearing the native-polygon scenario.",
                    failure);
            // The list is already empty and the image already closed here, so only the log holds
            // the details of what failed.
            message("Cleared local profiling state after one or more removal errors. See the log.");
        }
    }

    /**
     * Same checks as the native path, but the polygons name BUTTON_ICON as an image resource
     * instead of sharing a NativeImage, so there is nothing to close later.
     */
    private void createResourcePolygons(IThemeButton button) {
        IClientAPI clientApi = this.api;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (clientApi == null || player == null) {
            message("Join a world before creating the profiling scenario.");
            return;
        }
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            message("The resource-polygon scenario must be created in the Overworld.");
            return;
        }
        if (this.hasActiveScenario()) {
            message("Clear the current profiling scenario before creating another one.");
            return;
        }

        BlockPos playerPosition = player.m_20183_();
        ChunkPos origin = new ChunkPos(Math.floorDiv(playerPosition.m_123341_(), CHUNK_SIZE),
                Math.floorDiv(playerPosition.m_123343_(), CHUNK_SIZE));
        long started = System.nanoTime();
        try {
            this.createResourcePolygonScenario(clientApi, Level.f_46428_, origin, playerPosition.m_123342_());
            message("Created " + this.resourcePolygons.size() + " resource-backed polygons in "
                    + elapsedMillis(started) + " ms. Use Day map type and zoom 4098.");
        } catch (Exception failure) {
            Journeymap.getLogger().warn("[JMOverlayProfiler] Resource-polygon creation stopped after {} overlays.",
                    this.resourcePolygons.size(), failure);
            message("Creation failed after " + this.resourcePolygons.size()
                    + " polygons. Clear the partial scenario before retrying.");
        }
    }

    /**
     * Resource counterpart of profileNativePolygonCreation; the result fields carry the same
     * meaning.
     */
    private void profileResourcePolygonCreation(IThemeButton button) {
        IClientAPI clientApi = this.api;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (clientApi == null || player == null) {
            message("Join a world before profiling the resource-polygon scenario.");
            return;
        }
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            message("The resource-polygon scenario must be profiled in the Overworld.");
            return;
        }
        if (this.hasActiveScenario()) {
            message("Clear the current profiling scenario before profiling creation.");
            return;
        }

        BlockPos playerPosition = player.m_20183_();
        ChunkPos origin = new ChunkPos(Math.floorDiv(playerPosition.m_123341_(), CHUNK_SIZE),
                Math.floorDiv(playerPosition.m_123343_(), CHUNK_SIZE));
        long started = System.nanoTime();
        try {
            CreationProfileResult result = this.profileResourcePolygonCreation(clientApi, Level.f_46428_, origin,
                    playerPosition.m_123342_(), CREATION_PROFILE_ITERATIONS);
            message("Profiled " + result.completedIterations() + " resource creation batches ("
                    + result.showCount() + " show calls): " + result.creationMillis()
                    + " ms creating and " + result.cleanupMillis() + " ms cleaning intermediate batches; "
                    + this.resourcePolygons.size() + " polygons remain active. Total callback: "
                    + elapsedMillis(started) + " ms.");
        } catch (Exception failure) {
            Journeymap.getLogger().warn("[JMOverlayProfiler] Repeated resource-polygon creation failed with {} overlays active.",
                    this.resourcePolygons.size(), failure);
            message("Repeated creation failed with " + this.resourcePolygons.size()
                    + " polygons active. Clear the scenario before retrying.");
        }
    }

    /**
     * The fixture is checked again inside createReloadResourcePolygonScenario, which returns false
     * without showing anything if the fixture became unusable after the button was added.
     */
    private void createReloadResourcePolygons(IThemeButton button) {
        IClientAPI clientApi = this.api;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (clientApi == null || player == null) {
            message("Join a world before creating the reload scenario.");
            return;
        }
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            message("The reload scenario must be created in the Overworld.");
            return;
        }
        if (this.hasActiveScenario()) {
            message("Clear the current profiling scenario before creating another one.");
            return;
        }

        BlockPos playerPosition = player.m_20183_();
        ChunkPos origin = new ChunkPos(Math.floorDiv(playerPosition.m_123341_(), CHUNK_SIZE),
                Math.floorDiv(playerPosition.m_123343_(), CHUNK_SIZE));
        long started = System.nanoTime();
        try {
            if (!this.createReloadResourcePolygonScenario(clientApi, Level.f_46428_, origin,
                    playerPosition.m_123342_())) {
                message("The reload fixture is no longer available or reloadable. Restore the resource pack"
                        + " and reopen the fullscreen map.");
                return;
            }
            message("Created " + this.resourcePolygons.size() + " reload-fixture polygons in "
                    + elapsedMillis(started) + " ms. Use Day map type and zoom 4098.");
        } catch (Exception failure) {
            Journeymap.getLogger().warn("[JMOverlayProfiler] Reload-fixture creation stopped after {} overlays.",
                    this.resourcePolygons.size(), failure);
            message("Creation failed after " + this.resourcePolygons.size()
                    + " polygons. Clear the partial scenario before retrying.");
        }
    }

    private void clearResourcePolygons(IThemeButton button) {
        IClientAPI clientApi = this.api;
        if (clientApi == null) {
            return;
        }
        // Captured before clearing, since the clear always leaves resourcePolygons empty.
        int count = this.resourcePolygons.size();
        long started = System.nanoTime();
        RuntimeException failure = this.clearResourcePolygonScenario(clientApi);
        if (failure == null) {
            message("Cleared " + count + " resource-backed polygons in " + elapsedMillis(started) + " ms.");
        } else {
            Journeymap.getLogger().warn("[JMOverlayProfiler] Errors occurred while clearing the resource-polygon scenario.",
                    failure);
            message("Cleared local profiling state after one or more removal errors. See the log.");
        }
    }

    /**
     * Markers are laid out from the player's block position directly, not from a chunk origin.
     */
    private void createResourceMarkers(IThemeButton button) {
        IClientAPI clientApi = this.api;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (clientApi == null || player == null) {
            message("Join a world before creating the marker profiling scenario.");
            return;
        }
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            message("The marker scenario must be created in the Overworld.");
            return;
        }
        if (this.hasActiveScenario()) {
            message("Clear the current profiling scenario before creating another one.");
            return;
        }

        long started = System.nanoTime();
        try {
            this.createResourceMarkerScenario(clientApi, Level.f_46428_, player.m_20183_());
            message("Created " + this.resourceMarkers.size() + " resource-backed markers in "
                    + elapsedMillis(started) + " ms.");
        } catch (Exception failure) {
            Journeymap.getLogger().warn("[JMOverlayProfiler] Marker creation stopped after {} overlays.",
                    this.resourceMarkers.size(), failure);
            message("Creation failed after " + this.resourceMarkers.size()
                    + " markers. Clear the partial scenario before retrying.");
        }
    }

    /**
     * Each marker profile handler first passes markerProfileApi, so the package method's own state
     * checks do not throw from here; operation failures come back inside the result instead.
     */
    private void profileResourceMarkerPositions(IThemeButton button) {
        IClientAPI clientApi = this.markerProfileApi("profiling marker positions");
        if (clientApi == null) {
            return;
        }
        MarkerProfileResult result = this.profileResourceMarkerPositions(clientApi,
                MARKER_POSITION_PROFILE_ITERATIONS);
        this.reportMarkerProfile("position update", result);
    }

    private void profileResourceMarkerNoOp(IThemeButton button) {
        IClientAPI clientApi = this.markerProfileApi("profiling marker no-ops");
        if (clientApi == null) {
            return;
        }
        MarkerProfileResult result = this.profileResourceMarkerNoOp(clientApi,
                MARKER_NO_OP_PROFILE_ITERATIONS);
        this.reportMarkerProfile("no-op", result);
    }

    private void profileResourceMarkerRecreation(IThemeButton button) {
        IClientAPI clientApi = this.markerProfileApi("profiling marker recreation");
        if (clientApi == null) {
            return;
        }
        MarkerProfileResult result = this.profileResourceMarkerRecreation(clientApi,
                MARKER_RECREATION_PROFILE_ITERATIONS);
        this.reportMarkerProfile("remove/show-new", result);
    }

    /**
     * Returns the API only when a world is loaded, the player is in Level.f_46428_, exactly 4000
     * markers are tracked and the last create or profile left them ready. Otherwise it messages
     * the reason and returns null.
     */
    @Nullable
    private IClientAPI markerProfileApi(String action) {
        IClientAPI clientApi = this.api;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (clientApi == null || player == null) {
            message("Join a world before " + action + ".");
            return null;
        }
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            message("The marker scenario must be profiled in the Overworld.");
            return null;
        }
        if (this.resourceMarkers.size() != MARKER_COUNT) {
            message("Create a complete marker scenario before " + action + ".");
            return null;
        }
        if (!this.resourceMarkerScenarioReady) {
            message("Clear and recreate the marker scenario after a profiling error.");
            return null;
        }
        return clientApi;
    }

    /**
     * Builds one summary for success and failure alike; on failure the exception goes to the log
     * and the message asks for a clear, because the scenario is no longer ready.
     */
    private void reportMarkerProfile(String name, MarkerProfileResult result) {
        String summary = "Profiled " + result.completedIterations() + " " + name + " batches ("
                + result.showCount() + " show calls, " + result.removeCount() + " remove calls) in "
                + result.elapsedMillis() + " ms; " + this.resourceMarkers.size()
                + " markers remain managed.";
        if (result.failure() == null) {
            message(summary);
            return;
        }
        Journeymap.getLogger().warn("[JMOverlayProfiler] Marker {} profile stopped with {} markers managed.",
                name, this.resourceMarkers.size(), result.failure());
        message(summary + " Profiling stopped after an operation failed; see the log and clear the scenario.");
    }

    /**
     * Unlike the polygon clears, markers whose removal failed stay tracked, so the message can
     * report how many remain for another press.
     */
    private void clearResourceMarkers(IThemeButton button) {
        IClientAPI clientApi = this.api;
        if (clientApi == null) {
            return;
        }
        int count = this.resourceMarkers.size();
        long started = System.nanoTime();
        RuntimeException failure = this.clearResourceMarkerScenario(clientApi);
        if (failure == null) {
            message("Cleared " + count + " resource-backed markers in " + elapsedMillis(started) + " ms.");
        } else {
            Journeymap.getLogger().warn("[JMOverlayProfiler] Errors occurred while clearing the marker scenario; {} markers remain.",
                    this.resourceMarkers.size(), failure);
            message("Marker cleanup left " + this.resourceMarkers.size() + " entries for another attempt. See the log.");
        }
    }

    /**
     * Runs a create-then-clear cycle the given number of times and sums the time of each phase.
     * Each batch gets a new image from imageFactory, because clearing closes the previous one. If
     * creation throws mid-batch, the exception propagates with that partial batch still tracked;
     * earlier batches were already cleared. Example: iterations 3 creates three batches, clears
     * two and returns completedIterations 3.
     */
    CreationProfileResult profileNativePolygonCreation(IClientAPI clientApi, ResourceKey<Level> dimension,
            ChunkPos origin, int blockY, int iterations) throws Exception {
        if (iterations < 1) {
            throw new IllegalArgumentException("iterations must be positive.");
        }
        // Refusing to start over any scenario means the clear inside the loop only ever removes
        // this loop's own batch.
        if (this.hasActiveScenario()) {
            throw new IllegalStateException("A native-polygon scenario is already active.");
        }

        long creationNanos = 0;
        long cleanupNanos = 0;
        int completedIterations = 0;
        for (int iteration = 0; iteration < iterations; iteration++) {
            long creationStarted = System.nanoTime();
            this.createNativePolygonScenario(clientApi, dimension, origin, blockY);
            creationNanos += System.nanoTime() - creationStarted;
            completedIterations++;

            // The last batch stays active so it can be inspected on the map.
            if (iteration + 1 < iterations) {
                long cleanupStarted = System.nanoTime();
                RuntimeException cleanupFailure = this.clearNativePolygonScenario(clientApi);
                cleanupNanos += System.nanoTime() - cleanupStarted;
                // A cleanup failure stops profiling; the clear has already emptied the list and
                // closed the image, so no polygon from that batch stays tracked.
                if (cleanupFailure != null) {
                    throw cleanupFailure;
                }
            }
        }
        return new CreationProfileResult(completedIterations, creationNanos, cleanupNanos);
    }

    /**
     * Same cycle as the native profile, but with resource-backed polygons, so there is no image to
     * close between batches.
     */
    CreationProfileResult profileResourcePolygonCreation(IClientAPI clientApi, ResourceKey<Level> dimension,
            ChunkPos origin, int blockY, int iterations) throws Exception {
        if (iterations < 1) {
            throw new IllegalArgumentException("iterations must be positive.");
        }
        if (this.hasActiveScenario()) {
            throw new IllegalStateException("A profiling scenario is already active.");
        }

        long creationNanos = 0;
        long cleanupNanos = 0;
        int completedIterations = 0;
        for (int iteration = 0; iteration < iterations; iteration++) {
            long creationStarted = System.nanoTime();
            this.createResourcePolygonScenario(clientApi, dimension, origin, blockY);
            creationNanos += System.nanoTime() - creationStarted;
            completedIterations++;

            if (iteration + 1 < iterations) {
                long cleanupStarted = System.nanoTime();
                RuntimeException cleanupFailure = this.clearResourcePolygonScenario(clientApi);
                cleanupNanos += System.nanoTime() - cleanupStarted;
                if (cleanupFailure != null) {
                    throw cleanupFailure;
                }
            }
        }
        return new CreationProfileResult(completedIterations, creationNanos, cleanupNanos);
    }

    /**
     * Shows 4000 markers row by row, all sharing one MapImage of BUTTON_ICON with centred anchors
     * and blur off. Origin, image and both flags are set before the loop, so a partly built
     * scenario is still active and can be cleared.
     */
    void createResourceMarkerScenario(IClientAPI clientApi, ResourceKey<Level> dimension,
            BlockPos origin) throws Exception {
        if (this.hasActiveScenario()) {
            throw new IllegalStateException("A profiling scenario is already active.");
        }
        // A null origin is rejected here before any field changes.
        this.resourceMarkerOrigin = Objects.requireNonNull(origin, "origin");
        this.resourceMarkerImage = new MapImage(BUTTON_ICON, TEXTURE_SIZE, TEXTURE_SIZE)
                .centerAnchors().setBlur(false);
        this.resourceMarkersShifted = false;
        this.resourceMarkerScenarioReady = false;
        try {
            for (int row = 0; row < MARKER_ROWS; row++) {
                for (int column = 0; column < MARKER_COLUMNS; column++) {
                    MarkerOverlay marker = createResourceMarker(dimension,
                            markerPosition(origin, column, row, false), this.resourceMarkerImage);
                    clientApi.show(marker);
                    this.resourceMarkers.add(marker);
                }
            }
            // Ready is set only after every marker was shown; a throw leaves it false.
            this.resourceMarkerScenarioReady = true;
        } catch (Exception failure) {
            // With no marker shown, resetting image and origin makes hasActiveScenario false
            // again; otherwise they are kept so the clear button can remove the markers that were
            // shown.
            if (this.resourceMarkers.isEmpty()) {
                this.resetResourceMarkerState();
            }
            throw failure;
        }
    }

    /**
     * Each batch moves every marker to the other of its two positions and shows it again.
     * showCount counts attempted calls, including one that throws, and removeCount is always 0
     * here.
     */
    MarkerProfileResult profileResourceMarkerPositions(IClientAPI clientApi, int iterations) {
        this.requireCompleteMarkerScenario(iterations);
        long started = System.nanoTime();
        int showCount = 0;
        int completedIterations = 0;
        for (int iteration = 0; iteration < iterations; iteration++) {
            // Each batch moves every marker one block east or back.
            boolean shifted = !this.resourceMarkersShifted;
            // shifted is derived from the flag of the last completed batch; if this batch fails
            // partway, the flag keeps its old value and readiness is cleared instead.
            for (int index = 0; index < this.resourceMarkers.size(); index++) {
                MarkerOverlay marker = this.resourceMarkers.get(index);
                try {
                    marker.setPoint(markerPosition(index, shifted));
                    showCount++;
                    clientApi.show(marker);
                } catch (Exception operationFailure) {
                    // Clearing readiness blocks further profiling until the scenario is cleared
                    // and recreated.
                    this.resourceMarkerScenarioReady = false;
                    return new MarkerProfileResult(completedIterations, showCount, 0,
                            System.nanoTime() - started, operationFailure);
                }
            }
            // The flag changes only after the whole batch; with an even number of batches, such as
            // 5000, the markers end where they started.
            this.resourceMarkersShifted = shifted;
            completedIterations++;
        }
        return new MarkerProfileResult(completedIterations, showCount, 0,
                System.nanoTime() - started, null);
    }

    /**
     * Shows each marker again with its state unchanged since its last show call. 8000 batches of
     * 4000 markers make 32,000,000 calls.
     */
    MarkerProfileResult profileResourceMarkerNoOp(IClientAPI clientApi, int iterations) {
        this.requireCompleteMarkerScenario(iterations);
        long started = System.nanoTime();
        int showCount = 0;
        int completedIterations = 0;
        for (int iteration = 0; iteration < iterations; iteration++) {
            for (MarkerOverlay marker : this.resourceMarkers) {
                showCount++;
                try {
                    clientApi.show(marker);
                } catch (Exception showFailure) {
                    this.resourceMarkerScenarioReady = false;
                    return new MarkerProfileResult(completedIterations, showCount, 0,
                            System.nanoTime() - started, showFailure);
                }
            }
            completedIterations++;
        }
        return new MarkerProfileResult(completedIterations, showCount, 0,
                System.nanoTime() - started, null);
    }

    /**
     * Each batch replaces every marker with a new MarkerOverlay of the same dimension, point and
     * icon: it removes the old marker, then shows the new one. The replacements become the tracked
     * list only when the batch ends, so a failure has to rebuild the list from what is left.
     */
    MarkerProfileResult profileResourceMarkerRecreation(IClientAPI clientApi, int iterations) {
        this.requireCompleteMarkerScenario(iterations);
        long started = System.nanoTime();
        int showCount = 0;
        int removeCount = 0;
        int completedIterations = 0;
        for (int iteration = 0; iteration < iterations; iteration++) {
            // Works on a copy so resourceMarkers stays intact while next is assembled.
            List<MarkerOverlay> current = new ArrayList<MarkerOverlay>(this.resourceMarkers);
            List<MarkerOverlay> next = new ArrayList<MarkerOverlay>(current.size());
            for (int index = 0; index < current.size(); index++) {
                MarkerOverlay marker = current.get(index);
                removeCount++;
                try {
                    clientApi.remove(marker);
                } catch (RuntimeException removeFailure) {
                    // Keep tracking every marker that may still be shown so it can be cleared later.
                    next.add(marker);
                    // Keeps the failed marker and every later one, together with the replacements
                    // already shown in this batch. Example: a failure at index 10 keeps 10
                    // replacements plus markers 10 to 3999, 4000 entries in all.
                    next.addAll(current.subList(index + 1, current.size()));
                    this.resourceMarkers.clear();
                    this.resourceMarkers.addAll(next);
                    this.resourceMarkerScenarioReady = false;
                    return new MarkerProfileResult(completedIterations, showCount, removeCount,
                            System.nanoTime() - started, removeFailure);
                }
                try {
                    MarkerOverlay replacement = createResourceMarker(marker.getDimension(),
                            marker.getPoint(), marker.getIcon());
                    showCount++;
                    clientApi.show(replacement);
                    next.add(replacement);
                } catch (Exception operationFailure) {
                    // The old marker at index was already removed here, so only the markers after
                    // it join the replacements in next.
                    next.addAll(current.subList(index + 1, current.size()));
                    this.resourceMarkers.clear();
                    this.resourceMarkers.addAll(next);
                    this.resourceMarkerScenarioReady = false;
                    return new MarkerProfileResult(completedIterations, showCount, removeCount,
                            System.nanoTime() - started, operationFailure);
                }
            }
            // Swapping in next makes the replacements the markers the following batch removes.
            this.resourceMarkers.clear();
            this.resourceMarkers.addAll(next);
            completedIterations++;
        }
        return new MarkerProfileResult(completedIterations, showCount, removeCount,
                System.nanoTime() - started, null);
    }

    /**
     * Removes every tracked marker; markers whose removal throws stay in the list, and their
     * failures are merged. State is reset only when nothing remains, so a partly failed clear
     * still counts as an active scenario and can be retried.
     */
    @Nullable
    RuntimeException clearResourceMarkerScenario(IClientAPI clientApi) {
        // Readiness is dropped first, so a clear never leaves a path back to profiling, even when
        // some markers remain.
        this.resourceMarkerScenarioReady = false;
        RuntimeException failure = null;
        List<MarkerOverlay> remaining = new ArrayList<MarkerOverlay>();
        for (MarkerOverlay marker : this.resourceMarkers) {
            try {
                clientApi.remove(marker);
            } catch (RuntimeException removeFailure) {
                failure = mergeFailure(failure, removeFailure);
                remaining.add(marker);
            }
        }
        this.resourceMarkers.clear();
        this.resourceMarkers.addAll(remaining);
        if (this.resourceMarkers.isEmpty()) {
            this.resetResourceMarkerState();
        }
        return failure;
    }

    /**
     * Same conditions as markerProfileApi plus image and origin, raised as exceptions for callers
     * that bypass the handlers.
     */
    private void requireCompleteMarkerScenario(int iterations) {
        if (iterations < 1) {
            throw new IllegalArgumentException("iterations must be positive.");
        }
        if (this.resourceMarkers.size() != MARKER_COUNT || this.resourceMarkerImage == null
                || this.resourceMarkerOrigin == null || !this.resourceMarkerScenarioReady) {
            throw new IllegalStateException("A complete marker scenario must be active.");
        }
    }

    /**
     * When mapping stops, every scenario kind is cleared; clearing an empty kind removes nothing.
     * Failures from the three clears are merged into one logged exception instead of stopping the
     * later clears.
     */
    private void onMappingEvent(MappingEvent event) {
        IClientAPI clientApi = this.api;
        if (event.getStage() != MappingEvent.Stage.MAPPING_STOPPED || clientApi == null
                || !this.hasActiveScenario()) {
            return;
        }

        RuntimeException failure = this.clearNativePolygonScenario(clientApi);
        RuntimeException resourceFailure = this.clearResourcePolygonScenario(clientApi);
        if (resourceFailure != null) {
            failure = mergeFailure(failure, resourceFailure);
        }
        RuntimeException markerFailure = this.clearResourceMarkerScenario(clientApi);
        if (markerFailure != null) {
            failure = mergeFailure(failure, markerFailure);
        }
        if (failure != null) {
            Journeymap.getLogger().warn("[JMOverlayProfiler] Errors occurred while clearing the scenario on mapping stop.",
                    failure);
        }
    }

    /**
     * Takes one image from imageFactory and uses it as the fill of all 4000 polygons. The image is
     * stored before the loop so that, once any polygon is shown, the clear method can close it.
     */
    void createNativePolygonScenario(IClientAPI clientApi, ResourceKey<Level> dimension,
            ChunkPos origin, int blockY) throws Exception {
        if (this.hasActiveScenario()) {
            throw new IllegalStateException("A native-polygon scenario is already active.");
        }

        // A factory that returns null fails here, before any state changes.
        NativeImage source = Objects.requireNonNull(this.imageFactory.get(), "imageFactory returned null");
        this.sharedNativeImage = source;
        try {
            for (int row = 0; row < POLYGON_ROWS; row++) {
                for (int column = 0; column < POLYGON_COLUMNS; column++) {
                    PolygonOverlay polygon = createPolygon(dimension, origin, blockY, column, row, source);
                    clientApi.show(polygon);
                    this.nativePolygons.add(polygon);
                }
            }
        } catch (Exception failure) {
            // The image is only released here when no polygon references it yet.
            if (this.nativePolygons.isEmpty()) {
                try {
                    this.closeSharedNativeImage();
                } catch (RuntimeException closeFailure) {
                    // If closing also fails, that failure travels as a suppressed exception on the
                    // original one.
                    failure.addSuppressed(closeFailure);
                }
            }
            // When polygons were shown, the partial batch and its image stay tracked for the clear
            // method.
            throw failure;
        }
    }

    void createResourcePolygonScenario(IClientAPI clientApi, ResourceKey<Level> dimension,
            ChunkPos origin, int blockY) throws Exception {
        createResourcePolygonScenario(clientApi, dimension, origin, blockY, BUTTON_ICON);
    }

    /**
     * Returns false, with no state touched, when the fixture is unusable; returns true after a
     * full batch of polygons naming RELOAD_FIXTURE_TEXTURE.
     */
    boolean createReloadResourcePolygonScenario(IClientAPI clientApi, ResourceKey<Level> dimension,
            ChunkPos origin, int blockY) throws Exception {
        if (!this.reloadFixtureAvailable.getAsBoolean()) {
            return false;
        }
        createResourcePolygonScenario(clientApi, dimension, origin, blockY, RELOAD_FIXTURE_TEXTURE);
        return true;
    }

    /**
     * Unlike the native path, a failure here leaves the shown polygons tracked with nothing to
     * release, since each polygon refers to its image only by location.
     */
    private void createResourcePolygonScenario(IClientAPI clientApi, ResourceKey<Level> dimension,
            ChunkPos origin, int blockY, ResourceLocation imageLocation) throws Exception {
        if (this.hasActiveScenario()) {
            throw new IllegalStateException("A profiling scenario is already active.");
        }
        for (int row = 0; row < POLYGON_ROWS; row++) {
            for (int column = 0; column < POLYGON_COLUMNS; column++) {
                PolygonOverlay polygon = createResourcePolygon(dimension, origin, blockY,
                        column, row, imageLocation);
                clientApi.show(polygon);
                this.resourcePolygons.add(polygon);
            }
        }
    }

    /**
     * Removes every native polygon, then closes the shared image. The list is emptied even when
     * removals fail, so failed polygons stop being tracked. The merged failure is returned rather
     * than thrown, so each caller decides how to report it.
     */
    @Nullable
    RuntimeException clearNativePolygonScenario(IClientAPI clientApi) {
        RuntimeException failure = null;
        for (PolygonOverlay polygon : this.nativePolygons) {
            try {
                clientApi.remove(polygon);
            } catch (RuntimeException removeFailure) {
                failure = mergeFailure(failure, removeFailure);
            }
        }
        this.nativePolygons.clear();

        // Closing comes after removal, so the image is not closed while overlays using it are
        // still shown.
        try {
            this.closeSharedNativeImage();
        } catch (RuntimeException closeFailure) {
            failure = mergeFailure(failure, closeFailure);
        }
        return failure;
    }

    /**
     * Same pattern as the native clear, with no image to close.
     */
    @Nullable
    RuntimeException clearResourcePolygonScenario(IClientAPI clientApi) {
        RuntimeException failure = null;
        for (PolygonOverlay polygon : this.resourcePolygons) {
            try {
                clientApi.remove(polygon);
            } catch (RuntimeException removeFailure) {
                failure = mergeFailure(failure, removeFailure);
            }
        }
        this.resourcePolygons.clear();
        return failure;
    }

    /**
     * Package-level accessors that expose scenario state without changing it.
     */
    int getNativePolygonCount() {
        return this.nativePolygons.size();
    }

    int getResourcePolygonCount() {
        return this.resourcePolygons.size();
    }

    int getResourceMarkerCount() {
        return this.resourceMarkers.size();
    }

    MarkerOverlay getResourceMarker(int index) {
        return this.resourceMarkers.get(index);
    }

    boolean areResourceMarkersShifted() {
        return this.resourceMarkersShifted;
    }

    boolean isReloadFixtureAvailableForDisplay() {
        return this.reloadFixtureAvailable.getAsBoolean();
    }

    @Nullable
    NativeImage getSharedNativeImage() {
        return this.sharedNativeImage;
    }

    /**
     * A scenario counts as active when any tracking list is non-empty or a shared image is still
     * held. This makes the three scenario kinds mutually exclusive and keeps partial scenarios
     * from being overwritten.
     */
    private boolean hasActiveScenario() {
        return this.sharedNativeImage != null || !this.nativePolygons.isEmpty()
                || !this.resourcePolygons.isEmpty() || !this.resourceMarkers.isEmpty()
                || this.resourceMarkerImage != null;
    }

    /**
     * Returns the marker scenario to idle; it is called only once resourceMarkers is empty.
     */
    private void resetResourceMarkerState() {
        this.resourceMarkerImage = null;
        this.resourceMarkerOrigin = null;
        this.resourceMarkersShifted = false;
        this.resourceMarkerScenarioReady = false;
    }

    /**
     * The field is cleared before closing, so a failing close still leaves no image tracked and a
     * second call does nothing.
     */
    private void closeSharedNativeImage() {
        NativeImage source = this.sharedNativeImage;
        this.sharedNativeImage = null;
        if (source != null) {
            source.close();
        }
    }

    /**
     * Maps a list index back to its grid cell: index 165 gives column 5 and row 2, matching the
     * row-major order used in createResourceMarkerScenario.
     */
    private BlockPos markerPosition(int index, boolean shifted) {
        BlockPos origin = Objects.requireNonNull(this.resourceMarkerOrigin, "resourceMarkerOrigin");
        int column = index % MARKER_COLUMNS;
        int row = index / MARKER_COLUMNS;
        return markerPosition(origin, column, row, shifted);
    }

    /**
     * Passes column (plus one when shifted), 0 and row to origin.m_7918_, so neighbouring markers
     * differ by one in column or row.
     */
    private static BlockPos markerPosition(BlockPos origin, int column, int row, boolean shifted) {
        return origin.m_7918_(column + (shifted ? 1 : 0), 0, row);
    }

    /**
     * Each marker is owned by MOD_ID and carries the given dimension.
     */
    private static MarkerOverlay createResourceMarker(ResourceKey<Level> dimension,
            BlockPos point, MapImage image) {
        MarkerOverlay marker = new MarkerOverlay(MOD_ID, point, image);
        marker.setDimension(dimension);
        return marker;
    }

    /**
     * Builds a square covering one chunk of the grid, offset from origin by column and row chunks.
     * Example: origin chunk (2, -2), column 1, row 0 gives x 48 to 64 and z -32 to -16. All four
     * corners share blockY.
     */
    private static PolygonOverlay createPolygon(ResourceKey<Level> dimension, ChunkPos origin,
            int blockY, int column, int row, NativeImage source) {
        int minX = (origin.f_45578_ + column) * CHUNK_SIZE;
        int minZ = (origin.f_45579_ + row) * CHUNK_SIZE;
        int maxX = minX + CHUNK_SIZE;
        int maxZ = minZ + CHUNK_SIZE;
        MapPolygon area = new MapPolygon(
                new BlockPos(maxX, blockY, maxZ),
                new BlockPos(maxX, blockY, minZ),
                new BlockPos(minX, blockY, minZ),
                new BlockPos(minX, blockY, maxZ));
        // The fill and stroke settings match createResourcePolygon, so the two polygon kinds
        // differ only in where the image comes from.
        ShapeProperties shape = new ShapeProperties()
                .setImage(source)
                .setFillColor(0xffffff)
                .setFillOpacity(1f)
                .setStrokeColor(0xffffff)
                .setStrokeOpacity(0.25f)
                .setStrokeWidth(1f);
        return new PolygonOverlay(MOD_ID, dimension, shape, area);
    }

    /**
     * Same geometry as createPolygon; only the image is given as a resource location.
     */
    private static PolygonOverlay createResourcePolygon(ResourceKey<Level> dimension,
            ChunkPos origin, int blockY, int column, int row, ResourceLocation imageLocation) {
        int minX = (origin.f_45578_ + column) * CHUNK_SIZE;
        int minZ = (origin.f_45579_ + row) * CHUNK_SIZE;
        int maxX = minX + CHUNK_SIZE;
        int maxZ = minZ + CHUNK_SIZE;
        MapPolygon area = new MapPolygon(
                new BlockPos(maxX, blockY, maxZ),
                new BlockPos(maxX, blockY, minZ),
                new BlockPos(minX, blockY, minZ),
                new BlockPos(minX, blockY, maxZ));
        ShapeProperties shape = new ShapeProperties()
                .setImageLocation(imageLocation)
                .setFillColor(0xffffff)
                .setFillOpacity(1f)
                .setStrokeColor(0xffffff)
                .setStrokeOpacity(0.25f)
                .setStrokeWidth(1f);
        return new PolygonOverlay(MOD_ID, dimension, shape, area);
    }

    /**
     * Live check: the fixture resource must be found, and any texture already registered under its
     * location must be a SimpleTexture.
     */
    private static boolean isReloadFixtureUsable() {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean resourcePresent = minecraft.m_91098_()
                .m_213713_(RELOAD_FIXTURE_TEXTURE)
                .isPresent();
        if (!resourcePresent) {
            return false;
        }
        AbstractTexture registeredTexture = minecraft.m_91097_()
                .m_174786_(RELOAD_FIXTURE_TEXTURE, null);
        return isReloadFixtureUsable(true, registeredTexture);
    }

    /**
     * Takes both facts as arguments, so it needs no client state. Example: present with no
     * registered texture gives true, present with another AbstractTexture subclass gives false,
     * and absent always gives false.
     */
    static boolean isReloadFixtureUsable(boolean resourcePresent,
            @Nullable AbstractTexture registeredTexture) {
        return resourcePresent && (registeredTexture == null || registeredTexture instanceof SimpleTexture);
    }

    /**
     * Creates a new image on every call; the caller owns it, and it is closed through
     * closeSharedNativeImage.
     */
    private static NativeImage createSharedNativeImage() {
        NativeImage image = new NativeImage(TEXTURE_SIZE, TEXTURE_SIZE, false);
        // Two-colour checkerboard of 4x4 pixel cells.
        for (int y = 0; y < TEXTURE_SIZE; y++) {
            for (int x = 0; x < TEXTURE_SIZE; x++) {
                // Example: pixel (5, 2) lies in cell (1, 0); the sum is 1, which is odd, so the
                // pixel takes the second colour.
                boolean alternate = (x / 4 + y / 4) % 2 == 0;
                image.m_84988_(x, y, alternate ? 0xffff8c2d : 0xff5b310c);
            }
        }
        return image;
    }

    /**
     * Keeps the first failure as the one returned and attaches later ones as suppressed. The
     * identity check is needed because Throwable.addSuppressed throws when an exception is asked
     * to suppress itself.
     */
    private static RuntimeException mergeFailure(@Nullable RuntimeException first,
            RuntimeException next) {
        if (first == null) {
            return next;
        }
        if (first != next) {
            first.addSuppressed(next);
        }
        return first;
    }

    /**
     * Integer division truncates: 2,999,999 ns gives 2 ms.
     */
    private static long elapsedMillis(long started) {
        return (System.nanoTime() - started) / 1_000_000L;
    }

    /**
     * showCount assumes each completed batch showed a full 4000 polygons, which holds because a
     * batch is counted only after creation returns. Example: 20 iterations give 80,000.
     */
    record CreationProfileResult(int completedIterations, long creationNanos, long cleanupNanos) {
        int showCount() {
            return this.completedIterations * POLYGON_COUNT;
        }

        long creationMillis() {
            return this.creationNanos / 1_000_000L;
        }

        long cleanupMillis() {
            return this.cleanupNanos / 1_000_000L;
        }
    }

    /**
     * failure is null on success; both counts include a call that threw, because they are
     * incremented before the call.
     */
    record MarkerProfileResult(int completedIterations, int showCount, int removeCount,
            long elapsedNanos, @Nullable Exception failure) {
        long elapsedMillis() {
            return this.elapsedNanos / 1_000_000L;
        }
    }

    /**
     * Logs every message and, when f_91065_ is set, also sends it through that object's m_93076_
     * chain as a Component carrying the same prefix.
     */
    private static void message(String text) {
        Journeymap.getLogger().info("[JMOverlayProfiler] {}", text);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91065_ != null) {
            minecraft.f_91065_.m_93076_().m_93785_(Component.m_237113_("[JMOverlayProfiler] " + text));
        }
    }
}
