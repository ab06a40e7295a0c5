/*
 * Starts the game with false rather than the true the plugin tests use, opens the fullscreen map
 * and expects no plugin buttons there.
 */
package journeymap.api.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import journeymap.client.Game;
import journeymap.client.ui.UIManager;

import org.junit.jupiter.api.Test;

class DevGateTest {
    @Test
    void withoutDevPropertyTheFullscreenMapHasNoPluginButtons() {
        Game.start(false);
        Game.run("join 0 64 0", "map");
        assertEquals(List.of(), UIManager.INSTANCE.getFullscreen().getButtons());
    }
}
