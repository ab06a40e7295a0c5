/*
 * Starts its own game with the web map running. It checks that a polygon's published texture,
 * registered under "fake:", stays registered after the polygon is removed and the game ticks. The
 * texture goes away only once "webmap stop" runs.
 */
package journeymap.client.webmap;

import static journeymap.client.Game.api;
import static journeymap.client.Game.run;
import static journeymap.client.Game.textures;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Set;

import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.client.Game;
import journeymap.client.api.impl.ClientAPITest;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class WebMapTest {
    @Test
    void releasedPublishedTextureStaysUntilTheWebMapStops() throws Exception {
        Game.start(false);
        run("join 0 64 0", "webmap start");
        PolygonOverlay polygon = ClientAPITest.polygon(new NativeImage(2, 2, true));
        api().show(polygon);
        ResourceLocation published = Game.polygons().get(0).getTextureResource();
        // The polygon's texture is the only "fake:" texture.
        assertEquals(Set.of(published), textures("fake:").keySet());
        api().remove(polygon);
        run("");
        // Still registered after removal and a tick, because the web map is serving it.
        assertEquals(Set.of(published), textures("fake:").keySet());
        run("webmap stop");
        assertEquals(Set.of(), textures("fake:").keySet());
    }
}
