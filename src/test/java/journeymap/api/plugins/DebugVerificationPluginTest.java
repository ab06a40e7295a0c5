/*
 * Presses the debug verification plugin's fullscreen buttons through a scripted game and checks
 * the markers, waypoints, chat lines and button states they leave. The game is started with true,
 * where DevGateTest's start with false leaves no plugin buttons. All tests share one game joined
 * at 0 64 0 with the map open, so each test filters markers and waypoints by its own label or name
 * prefix.
 */
package journeymap.api.plugins;

import static journeymap.client.Game.chat;
import static journeymap.client.Game.lastChat;
import static journeymap.client.Game.markers;
import static journeymap.client.Game.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.common.waypoint.Waypoint;
import journeymap.client.Game;
import journeymap.client.ui.UIManager;
import journeymap.client.ui.fullscreen.Fullscreen;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DebugVerificationPluginTest {
    /**
     * Runs once for the class; every test sees what the others left.
     */
    @BeforeAll
    static void start() {
        Game.start(true);
        // The map command leaves a fullscreen map open, which later tests read through UIManager.
        run("join 0 64 0", "map");
    }

    /**
     * Markers without a label are skipped rather than failing the prefix check.
     */
    private static List<MarkerOverlay> labelled(String prefix) {
        return markers().stream().filter(marker -> marker.getLabel() != null && marker.getLabel().startsWith(prefix)).toList();
    }

    /**
     * Counts every chat line holding the text, not just the last, so repeated firings show up.
     */
    private static long chatCount(String text) {
        return chat().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void doubleClickToggleAddsOneEachPress() {
        // Each double-click press adds one, so the running total goes from 1 to 2.
        run("press JMDbg #1 double-click");
        assertTrue(lastChat().contains("total=1 "));
        run("press JMDbg #1 double-click");
        assertTrue(lastChat().contains("total=2 "));
        // A list of exactly one false means one such button exists and it was not left toggled.
        assertEquals(List.of(false), UIManager.INSTANCE.getFullscreen().getButtons().stream()
                .filter(button -> button.getLabel().startsWith("JMDbg #1")).map(Fullscreen.AddonButton::isToggled).toList());
    }

    @Test
    void staleHoverListenerStopsWithItsMarker() {
        // The first press shows the #2 marker, and a click on it fires its listener once.
        run("press JMDbg #2 stale-hover", "click 427 240");
        assertEquals(1, labelled("#2").size());
        assertEquals(1, chatCount("#2 listener onMouseClick fired"));
        // Pressing again removes the marker; the later left and right clicks must fire neither the
        // click nor the popup listener.
        run("press JMDbg #2 stale-hover", "click 427 240", "click 427 240 right");
        assertEquals(0, labelled("#2").size());
        assertEquals(1, chatCount("#2 listener onMouseClick fired"));
        assertEquals(0, chatCount("#2 listener onOverlayMenuPopup"));
    }

    @Test
    void replacingMarkersKeepOneOfEachKind() {
        // Each button is pressed twice; the checks below expect one marker per kind afterwards.
        run("press JMDbg #3 zoom-tooltip", "press JMDbg #3 zoom-tooltip", "press JMDbg #4 atlas-image",
                "press JMDbg #4 atlas-image", "press JMDbg #7 label-clip", "press JMDbg #7 label-clip");
        assertEquals(1, labelled("#3 label").size());
        // The atlas marker's icon is shown 64 pixels wide.
        assertEquals(64, labelled("#4 atlas").get(0).getIcon().getDisplayWidth());
        assertEquals(1, labelled("#7 LOOOONG").size());
        assertEquals(new BlockPos(0, 64, 0), labelled("#7").get(0).getPoint());
    }

    @Test
    void flickerShowsTheNewMarkerThenRemovesTheOld() {
        run("press JMDbg #6 flicker", "press JMDbg #6 flicker");
        // After two presses only the second replacement's marker remains.
        assertEquals(List.of("#6 replace 2"), labelled("#6").stream().map(MarkerOverlay::getLabel).toList());
    }

    @Test
    void staleCacheMutatesTheSameInstance() {
        // The first press shows the marker with its v1 label.
        run("press JMDbg #5 stale-cache");
        MarkerOverlay first = labelled("#5").get(0);
        assertEquals("#5 v1 (red)", first.getLabel());
        // Two more presses relabel the same instance to v3 instead of adding a marker.
        run("press JMDbg #5 stale-cache", "press JMDbg #5 stale-cache");
        assertSame(first, labelled("#5").get(0));
        assertEquals(1, labelled("#5").size());
        assertEquals("#5 v3 (red)", first.getLabel());
    }

    @Test
    void gridDriftReplacesItsNineMarkersAndAddsAReferenceWaypoint() {
        // Markers of this scenario are found by titles starting with C and a space.
        run("press JMDbg #C grid-drift");
        List<MarkerOverlay> first = markers().stream().filter(marker -> marker.getTitle() != null && marker.getTitle().startsWith("C ")).toList();
        run("press JMDbg #C grid-drift");
        List<MarkerOverlay> second = markers().stream().filter(marker -> marker.getTitle() != null && marker.getTitle().startsWith("C ")).toList();
        assertEquals(9, first.size());
        assertEquals(9, second.size());
        // No instance of the first nine survives in the second set.
        assertTrue(second.stream().noneMatch(first::contains));
        // The second set includes markers 8 blocks east and 8 blocks south of the player.
        assertTrue(second.stream().anyMatch(marker -> marker.getPoint().equals(new BlockPos(8, 64, 0))));
        assertTrue(second.stream().anyMatch(marker -> marker.getPoint().equals(new BlockPos(0, 64, 8))));
        // Each press adds one reference waypoint, numbered 1 and 2.
        assertEquals(List.of("JMDbg C ref 1", "JMDbg C ref 2"), waypointNames("JMDbg C"));
    }

    @Test
    void waypointButtonAddsANumberedWaypointAtThePlayer() {
        // Two presses add two numbered waypoints.
        run("press JMDbg #9 wp-delete", "press JMDbg #9 wp-delete");
        assertEquals(List.of("JMDebug WP 1", "JMDebug WP 2"), waypointNames("JMDebug WP"));
        // The first waypoint of all those known sits at the player's block.
        assertEquals(new BlockPos(0, 64, 0), Game.api().getWaypoints().get(0).position());
    }

    private static List<String> waypointNames(String prefix) {
        return Game.api().getWaypoints().stream().map(Waypoint::name).filter(name -> name.startsWith(prefix)).toList();
    }

    @Test
    void withoutPlayerTheButtonsAskToJoinAWorld() {
        // Marker count taken before leaving, to compare after rejoining.
        int shown = markers().size();
        run("leave");
        // With no player the press prints the join notice.
        assertTrue(Game.printed(() -> run("press JMDbg #3 zoom-tooltip")).contains("No player in world - join a world first."));
        run("join 0 64 0");
        // Rejoining shows the same number of markers as before leaving.
        assertEquals(shown, markers().size());
    }
}
