/*
 * Unit tests of DrawPolygonStep that need no running game. They cover triangulation of a polygon
 * with holes, the margin the minimap allows around its visible box, and the rules on when a step
 * accepts, publishes or refuses a borrowed texture source.
 */
package journeymap.client.render.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class DrawPolygonStepTest {
    private static final ResourceLocation ICON = new ResourceLocation("journeymap", "ui/img/ico/day.png");

    static MapPolygon square(int min, int max) {
        // Corners in order around the square, all on y 0, so that (min, max) spans max - min
        // blocks on each side.
        return new MapPolygon(new BlockPos(min, 0, min), new BlockPos(max, 0, min), new BlockPos(max, 0, max), new BlockPos(min, 0, max));
    }

    private static PolygonOverlay overlay() {
        // A 10 by 10 square with default shape properties.
        return new PolygonOverlay("test", Level.f_46428_, new ShapeProperties(), square(0, 10));
    }

    @Test
    void triangulationHonoursHoles() {
        PolygonOverlay overlay = overlay();
        overlay.setHoles(List.of(square(3, 7)));
        List<MapPolygon> triangles = DrawPolygonStep.triangulate(overlay);
        double area = 0;
        for (MapPolygon triangle : triangles) {
            List<BlockPos> p = triangle.getPoints();
            // Half the absolute cross product of two edge vectors in the x-z plane gives the
            // triangle's area. For (0,0), (10,0), (10,10) that is |10*10 - 10*0| / 2 = 50.
            area += Math.abs((p.get(1).x() - p.get(0).x()) * (p.get(2).z() - p.get(0).z())
                    - (p.get(2).x() - p.get(0).x()) * (p.get(1).z() - p.get(0).z())) / 2.0;
            // The centroid lies inside its triangle, so a triangle whose centroid falls strictly
            // inside the 3..7 hole must overlap the hole.
            double centreX = (p.get(0).x() + p.get(1).x() + p.get(2).x()) / 3.0;
            double centreZ = (p.get(0).z() + p.get(1).z() + p.get(2).z()) / 3.0;
            assertFalse(centreX > 3 && centreX < 7 && centreZ > 3 && centreZ < 7, "triangle inside the hole");
        }
        // A square with one square hole has 8 vertices and one hole, giving 8 + 2*1 - 2 = 8
        // triangles. Their areas sum to 100 minus the 4 by 4 hole, 16.
        assertEquals(8, triangles.size());
        assertEquals(100 - 16, area);
    }

    @Test
    void minimapBoundsOverlapUpTo512BlocksBeyond() {
        // The visible box spans 0..100 in x and z; y plays no part here.
        AABB visible = new AABB(0, 0, 0, 100, 0, 100);
        // A margin of 512 puts the lower edge at 0 - 512 = -512, and a square ending exactly there
        // still counts. Ending at -513 does not.
        assertTrue(DrawPolygonStep.overlapsMinimapBounds(square(-600, -512).getPoints(), visible));
        assertFalse(DrawPolygonStep.overlapsMinimapBounds(square(-600, -513).getPoints(), visible));
        // On the upper side the edge is 100 + 512 = 612, again inclusive.
        assertTrue(DrawPolygonStep.overlapsMinimapBounds(square(612, 700).getPoints(), visible));
        assertFalse(DrawPolygonStep.overlapsMinimapBounds(square(613, 700).getPoints(), visible));
    }

    @Test
    void textureSourceIsAdoptedOnlyAfterInvalidation() {
        DrawPolygonStep step = new DrawPolygonStep(overlay());
        // Publishing before any source has been set is refused.
        assertThrows(IllegalStateException.class, step::publishTextureSource);
        step.setBorrowedTextureSource(ICON, ICON);
        step.publishTextureSource();
        // getTextureResource reports the second argument: ICON here, and null after the call with
        // null below.
        assertEquals(ICON, step.getTextureResource());
        // Once a source has been published, a new one is refused until invalidate.
        assertThrows(IllegalStateException.class, () -> step.setBorrowedTextureSource(ICON, null));
        step.invalidate();
        step.setBorrowedTextureSource(ICON, null);
        step.publishTextureSource();
        assertEquals(null, step.getTextureResource());
    }

    @Test
    void webMapTextureNeedsARenderTexture() {
        DrawPolygonStep step = new DrawPolygonStep(overlay());
        // A web map location without a render texture is refused, while leaving both null is
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> step.setBorrowedTextureSource(null, ICON));
        step.setBorrowedTextureSource(null, null);
    }

    @Test
    void disposedStepRefusesATextureSource() {
        DrawPolygonStep step = new DrawPolygonStep(overlay());
        step.dispose();
        assertTrue(step.isDisposed());
        // After dispose the step refuses a source for good.
        assertThrows(IllegalStateException.class, () -> step.setBorrowedTextureSource(ICON, null));
    }
}
