/*
 * Drives the overlay profiler's buttons through native-image, resource-backed, reload-fixture and
 * marker scenarios, checking polygon and marker counts, chat summaries and which texture locations
 * the polygons use. Every test starts from leaving, rejoining at 0 64 0 and reopening the map,
 * since leaving clears any scenario a previous test left, as the last test checks. published
 * gathers the distinct texture locations of the shown polygons.
 */
package journeymap.api.plugins;

import static journeymap.client.Game.lastChat;
import static journeymap.client.Game.markers;
import static journeymap.client.Game.polygons;
import static journeymap.client.Game.run;
import static journeymap.client.Game.textures;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.client.Game;
import journeymap.client.render.draw.DrawPolygonStep;
import journeymap.client.ui.UIManager;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OverlayLifecycleProfilingPluginTest {
    /**
     * Prefix under which the native-image polygons' textures are looked up and compared with the
     * published locations.
     */
    private static final String NATIVE = "fake:journeymap/overlay/native/";

    @BeforeAll
    static void start() {
        Game.start(true);
    }

    @BeforeEach
    void inTheOverworldWithTheMapOpen() {
        // Reopening the map gives each test a fresh fullscreen with its buttons.
        run("leave", "join 0 64 0", "map");
    }

    private static Set<ResourceLocation> published() {
        // A set, so 4000 polygons sharing one texture yield one location.
        return polygons().stream().map(DrawPolygonStep::getTextureResource).collect(Collectors.toSet());
    }

    @Test
    void nativePolygonsShareOneTextureReleasedOnClear() {
        // Creates 4000 polygons from native images in the Overworld.
        run("press JMProf native create");
        assertTrue(lastChat().startsWith("[JMOverlayProfiler] Created 4000 native-image polygons"));
        assertEquals(4000, polygons().size());
        assertEquals(textures(NATIVE).keySet(), published());
        // All 4000 polygons share a single native texture.
        assertEquals(1, published().size());
        // Clearing removes the polygons and their native texture.
        run("press JMProf native clear");
        assertTrue(lastChat().startsWith("[JMOverlayProfiler] Cleared 4000 native-image polygons and closed their source image"));
        assertEquals(0, polygons().size());
        assertEquals(0, textures(NATIVE).size());
    }

    @Test
    void nativeProfileKeepsTheLastBatch() {
        // 20 batches of 4000 polygons make the 80000 show calls in the summary.
        run("press JMProf native profile");
        // Only the last batch stays shown, backed by one texture.
        assertTrue(lastChat().startsWith("[JMOverlayProfiler] Profiled 20 creation batches (80000 show calls)"));
        assertEquals(4000, polygons().size());
        assertEquals(1, textures(NATIVE).size());
        run("press JMProf native clear");
    }

    @Test
    void resourcePolygonsBorrowTheIconTexture() {
        // Frame draws once after creating; all polygons then use the one day icon location.
        run("press JMProf resource create", "frame");
        assertTrue(lastChat().startsWith("[JMOverlayProfiler] Created 4000 resource-backed polygons"));
        assertEquals(Set.of(new ResourceLocation("journeymap", "ui/img/ico/day.png")), published());
        assertEquals(1, textures("fake:ui/img/ico/day.png").size());
        // Profiling needs no current scenario, so the created one is cleared first; 20 batches of
        // 4000 give 80000 show calls.
        run("press JMProf resource clear", "press JMProf resource profile");
        assertTrue(lastChat().startsWith("[JMOverlayProfiler] Profiled 20 resource creation batches (80000 show calls)"));
        assertEquals(4000, polygons().size());
        run("press JMProf resource clear");
        assertTrue(lastChat().startsWith("[JMOverlayProfiler] Cleared 4000 resource-backed polygons"));
        assertEquals(0, polygons().size());
    }

    @Test
    void reloadButtonOnlyWhileTheFixtureIsInAResourcePack() throws Exception {
        // Without the fixture file the reload button is absent.
        assertEquals(0, buttons("JMProf reload create"));
        Path fixture = Path.of("resourcepacks/test/assets/journeymap_overlay_profiler/reload/phase9.png");
        Files.createDirectories(fixture.getParent());
        // A blank 16 by 16 image is enough for the button to appear.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", fixture.toFile());
        try {
            // Reopening the map rebuilds the button list, now with the reload button.
            run("map", "press JMProf reload create");
            assertEquals(1, buttons("JMProf reload create"));
            assertTrue(lastChat().startsWith("[JMOverlayProfiler] Created 4000 reload-fixture polygons"));
            assertEquals(Set.of(new ResourceLocation("journeymap_overlay_profiler", "reload/phase9.png")), published());
            run("press JMProf resource clear");
        } finally {
            // Deleted in finally so a failed assertion does not leave the fixture for other tests.
            Files.delete(fixture);
        }
    }

    private static long buttons(String label) {
        // Counts buttons whose label matches exactly.
        return UIManager.INSTANCE.getFullscreen().getButtons().stream().filter(button -> button.getLabel().equals(label)).count();
    }

    @Test
    void markerScenarioMovesReshowsRecreatesAndClears() {
        run("press JMProf marker create");
        assertEquals(4000, markers().size());
        MarkerOverlay last = markers().get(3999);
        // The last of the 4000 markers sits at 79, 64, 49.
        assertEquals(new BlockPos(79, 64, 49), last.getPoint());
        run("press JMProf marker position");
        // 5000 batches over 4000 markers make 20000000 show calls with no removes.
        assertTrue(lastChat().startsWith("[JMOverlayProfiler] Profiled 5000 position update batches (20000000 show calls, 0 remove calls)"));
        // The held instance still reports its original point after the position batches.
        assertEquals(new BlockPos(79, 64, 49), last.getPoint());
        run("press JMProf marker noop");
        // 8000 batches of 4000 make 32000000 show calls.
        assertTrue(lastChat().startsWith("[JMOverlayProfiler] Profiled 8000 no-op batches (32000000 show calls"));
        run("press JMProf marker recreate");
        // 800 batches of 4000 make 3200000 show calls and as many removes.
        assertTrue(lastChat().startsWith("[JMOverlayProfiler] Profiled 800 remove/show-new batches (3200000 show calls, 3200000 remove calls)"));
        assertEquals(4000, markers().size());
        // Recreation replaced every original instance, the held one included.
        assertFalse(markers().contains(last));
        run("press JMProf marker clear");
        assertEquals(0, markers().size());
    }

    @Test
    void guardsLeaveTheScenarioAsItIs() {
        // Creation in the Nether is refused.
        run("join 0 64 0 the_nether", "press JMProf native create");
        assertEquals("[JMOverlayProfiler] The native-polygon scenario must be created in the Overworld.", lastChat());
        run("join 0 64 0", "press JMProf marker position");
        assertEquals("[JMOverlayProfiler] Create a complete marker scenario before profiling marker positions.", lastChat());
        // A second create while the native scenario exists is refused.
        run("press JMProf native create", "press JMProf resource create");
        assertEquals("[JMOverlayProfiler] Clear the current profiling scenario before creating another one.", lastChat());
        // The refused create published no texture under the journeymap namespace and left the
        // native polygons intact.
        assertEquals(List.of(), published().stream().filter(location -> location.m_135827_().equals("journeymap")).toList());
        assertEquals(4000, polygons().size());
        run("press JMProf native clear");
    }

    @Test
    void leavingTheWorldClearsTheScenario() {
        // Leaving removes the polygons and their native texture.
        run("press JMProf native create", "leave");
        assertEquals(0, polygons().size());
        assertEquals(0, textures(NATIVE).size());
        // After rejoining a new scenario can be created, so the guard no longer sees the old one.
        run("join 0 64 0", "press JMProf resource create");
        assertEquals(4000, polygons().size());
        run("press JMProf resource clear");
    }
}
