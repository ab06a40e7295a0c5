/*
 * Integration tests of how the client API handles polygon textures, run in one started game that
 * has joined at 0 64 0. Each test shows a polygon and ticks the game with run(""). It then checks
 * the polygon draw steps and the registered textures whose ids start with NATIVE, and it ends with
 * none of them left.
 */
package journeymap.client.api.impl;

import static journeymap.client.Game.api;
import static journeymap.client.Game.polygons;
import static journeymap.client.Game.run;
import static journeymap.client.Game.textures;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;
import java.util.Set;

import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.client.Game;
import journeymap.client.render.draw.DrawPolygonStep;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ClientAPITest {
    /**
     * Textures made from a polygon's NativeImage are registered under this id prefix. The tests
     * count only the entries under it.
     */
    private static final String NATIVE = "fake:journeymap/overlay/native/";

    @BeforeAll
    static void start() {
        Game.start(false);
        // Joins before any test runs, so every test has a player and a level.
        run("join 0 64 0");
    }

    /**
     * Public so that WebMapTest can build the same polygon in its own game.
     */
    public static PolygonOverlay polygon(NativeImage image) {
        return polygon(new ShapeProperties().setImage(image));
    }

    private static PolygonOverlay polygon(ShapeProperties shape) {
        // A triangle on y 64, in the dimension Level.f_46428_ that Game.polygons() reads.
        return new PolygonOverlay("test", Level.f_46428_, shape,
                new MapPolygon(new BlockPos(0, 64, 0), new BlockPos(16, 64, 0), new BlockPos(16, 64, 16)));
    }

    @Test
    void sameInstanceShownAgainIsUpdatedAndRemovalReleasesItsTexture() throws Exception {
        PolygonOverlay polygon = polygon(new NativeImage(2, 2, true));
        api().show(polygon);
        DrawPolygonStep step = polygons().get(0);
        // Showing the same instance a second time must update the existing step. The next
        // assertion checks that the list still holds the very step object captured above.
        api().show(polygon);
        // An empty command only ticks the game, which runs the tasks that show and remove queued
        // for the client thread.
        run("");
        assertEquals(List.of(step), polygons());
        // One native texture in total, and it is the step's own, so the second show did not
        // register a copy.
        assertEquals(Set.of(step.getTextureResource()), textures(NATIVE).keySet());
        api().remove(polygon);
        run("");
        assertEquals(List.of(), polygons());
        assertEquals(Set.of(), textures(NATIVE).keySet());
    }

    @Test
    void failedAdoptionThrowsAndKeepsNoTexture() throws Exception {
        NativeImage image = new NativeImage(2, 2, true);
        PolygonOverlay polygon = polygon(image);
        api().show(polygon);
        // The image's memory is freed here. After that, showing this polygon again or a new
        // polygon built on the same image must throw.
        image.close();
        assertThrows(IllegalStateException.class, () -> api().show(polygon));
        assertThrows(IllegalStateException.class, () -> api().show(polygon(image)));
        run("");
        // The failed adoption leaves no native texture registered, yet the step from the first
        // show stays until the polygon is removed below.
        assertEquals(Set.of(), textures(NATIVE).keySet());
        assertEquals(1, polygons().size());
        api().remove(polygon);
    }

    @Test
    void dynamicTextureWithoutResourceIsAdaptedForTheWebMap() throws Exception {
        ResourceLocation dynamic = new ResourceLocation("test", "dynamic.png");
        // Registers a DynamicTexture under test:dynamic.png with nothing behind it but pixels in
        // memory. The assertion after show expects the API to register a native texture for it
        // under NATIVE and to use that texture for the step.
        Minecraft.m_91087_().m_91097_().m_118495_(dynamic, new DynamicTexture(new NativeImage(2, 2, true)));
        PolygonOverlay polygon = polygon(new ShapeProperties().setImageLocation(dynamic));
        api().show(polygon);
        assertEquals(Set.of(polygons().get(0).getTextureResource()), textures(NATIVE).keySet());
        api().remove(polygon);
        run("");
        assertEquals(Set.of(), textures(NATIVE).keySet());
    }
}
