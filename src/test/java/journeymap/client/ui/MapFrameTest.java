/*
 * Integration tests of what the full-screen map and the minimap draw. The game is started, joined
 * at 0 64 0, and given the map command. Frames are rendered into the stub GuiGraphics, which
 * records triangles, line loops, images and text, or the printed frame summary is read. The tests
 * also drive mouse moves and clicks to check which overlay listener calls arrive. Each test
 * removes what it showed, because all tests share one game and the later tests assume an empty
 * map.
 */
package journeymap.client.ui;

import static journeymap.client.Game.api;
import static journeymap.client.Game.printed;
import static journeymap.client.Game.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import journeymap.api.v2.client.display.IOverlayListener;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.client.util.UIState;
import journeymap.client.Game;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MapFrameTest {
    @BeforeAll
    static void start() {
        Game.start(false);
        run("join 0 64 0", "map");
    }

    private static MapPolygon square(int min, int max) {
        return new MapPolygon(new BlockPos(min, 64, min), new BlockPos(max, 64, min), new BlockPos(max, 64, max), new BlockPos(min, 64, max));
    }

    private static PolygonOverlay polygon(ResourceKey<Level> dimension, int min, int max, String label) throws Exception {
        // Every polygon gets its own zeroed 2x2 native image as its texture.
        PolygonOverlay polygon = new PolygonOverlay("test", dimension, new ShapeProperties().setImage(new NativeImage(2, 2, true)), square(min, max));
        polygon.setLabel(label);
        api().show(polygon);
        return polygon;
    }

    private static GuiGraphics fullscreenFrame() {
        GuiGraphics graphics = new GuiGraphics();
        // A fresh GuiGraphics per frame, so the recorded lists hold only that frame's drawing.
        UIManager.INSTANCE.getFullscreen().render(graphics, new MultiBufferSource());
        return graphics;
    }

    private static List<String> minimapLabels(String shape) {
        // Switches the minimap shape before rendering. Labels come back in the order they were
        // drawn.
        run("minimap " + shape);
        GuiGraphics graphics = new GuiGraphics();
        UIManager.INSTANCE.getMiniMap().render(graphics, new MultiBufferSource());
        return graphics.texts.stream().map(GuiGraphics.Text::text).toList();
    }

    @Test
    void fullscreenDrawsShownPolygonsOfThePlayersDimensionTriangulatedTexturedAndStroked() throws Exception {
        PolygonOverlay zone = polygon(Level.f_46428_, -20, 20, "zone");
        zone.setHoles(List.of(square(-5, 5)));
        // Same shape and size but in another dimension, so the full-screen map must leave it out.
        PolygonOverlay nether = polygon(new ResourceKey<>(new ResourceLocation("minecraft", "the_nether")), -20, 20, "nether");
        GuiGraphics graphics = fullscreenFrame();
        assertEquals(1, graphics.triangles.size());
        // One fill for the zone: a square with a square hole triangulates into 8 triangles, giving
        // 8 * 3 = 24 points.
        assertEquals(8 * 3, graphics.triangles.get(0).points().size());
        ResourceLocation texture = Game.polygons().get(0).getTextureResource();
        // The fill must use the texture the texture manager holds for the step's location.
        assertEquals(Minecraft.m_91087_().m_91097_().m_174786_(texture, null), graphics.triangles.get(0).texture());
        // Both loops belong to the zone, since the nether polygon draws nothing: one loop for the
        // outer ring and one for the hole.
        assertEquals(2, graphics.lines.size());
        assertEquals(List.of("zone"), graphics.texts.stream().map(GuiGraphics.Text::text).toList());
        api().remove(zone);
        api().remove(nether);
    }

    @Test
    void minimapCullsFarPolygonsAndClipsLabelsToItsShape() throws Exception {
        PolygonOverlay near = polygon(Level.f_46428_, -10, 10, "near");
        PolygonOverlay corner = polygon(Level.f_46428_, 100, 120, "corner");
        // 2000 blocks out, so it is culled whatever the minimap shape is.
        PolygonOverlay far = polygon(Level.f_46428_, 2000, 2010, "far");
        MarkerOverlay marker = new MarkerOverlay("test", new BlockPos(105, 64, 105), new MapImage(new NativeImage(4, 4, true)).centerAnchors());
        marker.setLabel("marker");
        api().show(marker);
        // The circle clips away the corner polygon and the marker at 105, while the square keeps
        // them. Polygon labels are drawn before marker labels.
        assertEquals(List.of("near"), minimapLabels("circle"));
        assertEquals(List.of("near", "corner", "marker"), minimapLabels("square"));
        api().remove(marker);
        api().remove(near);
        api().remove(corner);
        api().remove(far);
    }

    @Test
    void fullscreenMouseReachesTheListenerOfAShownMarkerOnly() throws Exception {
        List<String> calls = new ArrayList<>();
        // A 16 by 16 icon centred on the player's block.
        MarkerOverlay marker = new MarkerOverlay("test", new BlockPos(0, 64, 0), new MapImage(new ResourceLocation("test", "icon.png"), 16, 16).centerAnchors());
        marker.setOverlayListener(new IOverlayListener() {
            @Override
            public void onMouseMove(UIState state, Point2D.Double point, BlockPos block) {
                // Records the block under the pointer.
                calls.add("move " + block);
            }

            @Override
            public boolean onMouseClick(UIState state, Point2D.Double point, BlockPos block, int button, boolean doubleClick) {
                // state.ui prints as "Fullscreen" on the full-screen map.
                calls.add("click " + state.ui + (doubleClick ? " double" : ""));
                return true;
            }

            @Override
            public void onOverlayMenuPopup(UIState state, Point2D.Double point, BlockPos block, ModPopupMenu menu) {
                assertNotNull(menu);
                calls.add("popup");
            }
        });
        api().show(marker);
        // 427 240 lands on the marker and reports a move, while 10 10 reports nothing. 430 245 is
        // 3 and 5 pixels off that point, still inside the 16-pixel icon. Its second click arrives
        // as a double click, and the right click opens the popup.
        run("mouse 427 240", "mouse 10 10", "click 430 245", "click 430 245", "click 427 240 right");
        assertEquals(List.of("move BlockPos[x=0, y=64, z=0]", "click Fullscreen", "click Fullscreen double", "popup"), calls);
        api().remove(marker);
        run("mouse 427 240", "click 427 240", "click 427 240 right");
        // After removal the same inputs add no calls.
        assertEquals(4, calls.size());
    }

    private static String fullscreenPrinted(String... commands) {
        String printed = printed(() -> run(commands));
        // Keeps the output from the first "fullscreen:" onward. If nothing printed that, indexOf
        // gives -1 and substring throws StringIndexOutOfBoundsException.
        return printed.substring(printed.indexOf("fullscreen:"));
    }

    @Test
    void fullscreenDrawsShownMarkersWithTheirTexturesLabelAndHoverTitle() throws Exception {
        MarkerOverlay pixels = new MarkerOverlay("test", new BlockPos(0, 64, 0), new MapImage(new NativeImage(5, 5, true)).centerAnchors());
        pixels.setLabel("v1");
        pixels.setTitle("title");
        MarkerOverlay located = new MarkerOverlay("test", new BlockPos(40, 64, 0), new MapImage(new ResourceLocation("test", "marker.png"), 16, 16));
        located.setLabel("located");
        // The pointer starts away from the markers, so no hover title is drawn at first.
        run("mouse 10 10");
        api().show(pixels);
        api().show(located);
        // Only the pixel marker registers a texture under "fake:", so the first key is its shared
        // texture.
        ResourceLocation shared = Game.textures("fake:").keySet().iterator().next();
        assertTrue(fullscreenPrinted("frame").contains("2 icons [" + shared + ", test:marker.png], labels [v1 | located]"));
        // Hovering at 427 240 adds the pixel marker's title after the labels.
        assertTrue(fullscreenPrinted("mouse 427 240", "frame").contains("labels [v1 | located | title]"));
        pixels.setIcon(new MapImage(new NativeImage(6, 6, true)).centerAnchors());
        pixels.setLabel("v2");
        api().show(pixels);
        assertTrue(fullscreenPrinted("frame").contains("labels [v2 | located | title]"));
        // Showing the updated marker again replaces its label and releases its old shared texture.
        assertFalse(Game.textures("fake:").containsKey(shared));
        api().remove(pixels);
        assertTrue(fullscreenPrinted("frame").contains("1 icons [test:marker.png], labels [located]"));
        assertTrue(Game.textures("fake:").isEmpty());
        located.setIcon(new MapImage(new ResourceLocation("test", "moved.png"), 16, 16));
        // No show call follows setIcon, yet the next frame already draws the new location.
        assertTrue(fullscreenPrinted("mouse 10 10", "frame").contains("1 icons [test:moved.png]"));
        api().remove(located);
    }

    @Test
    void overlayLayerIsRedrawnOnlyWhenShownOverlaysChange() throws Exception {
        // The first frame draws whatever is pending, so the next render has nothing new.
        fullscreenFrame();
        // With nothing changed, render returns false.
        assertFalse(UIManager.INSTANCE.getFullscreen().render(new GuiGraphics(), new MultiBufferSource()));
        PolygonOverlay polygon = polygon(Level.f_46428_, 0, 16, null);
        assertEquals(1, fullscreenFrame().triangles.size());
        // The frame right after a redraw records no triangles, because the layer is not drawn
        // again.
        assertTrue(fullscreenFrame().triangles.isEmpty());
        api().remove(polygon);
        assertTrue(UIManager.INSTANCE.getFullscreen().render(new GuiGraphics(), new MultiBufferSource()));
        run("move 5 64 0");
        // Moving the player also counts as a change.
        assertTrue(UIManager.INSTANCE.getFullscreen().render(new GuiGraphics(), new MultiBufferSource()));
        // Puts the player back for the other tests.
        run("move 0 64 0");
    }
}
