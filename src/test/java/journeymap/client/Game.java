/*
 * Test helper for one game process. `start` sets the journeymap.dev system property and starts
 * Main, `run` feeds it launcher commands, and `printed` captures System.out around an action. The
 * other methods read live client state through Minecraft.m_91087_(): chat lines, the client API,
 * the markers and polygon draw steps that API holds for the Fullscreen context and Level.f_46428_,
 * and registered textures filtered by id prefix.
 */
package journeymap.client;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.common.Context;
import journeymap.client.api.impl.ClientAPI;
import journeymap.client.render.draw.DrawPolygonStep;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** The game as a player runs it: each test class is one game process. */
public final class Game {
    private Game() {
    }

    public static void start(boolean dev) {
        // A system property lasts for the whole JVM, so the flag also holds for any later start in
        // the same process.
        System.setProperty("journeymap.dev", String.valueOf(dev));
        Main.start();
    }

    /** Commands of the game launcher, each followed by a game tick. */
    public static void run(String... commands) {
        for (String command : commands) {
            Main.run(command);
        }
    }

    /** What the game printed, its log included, while the action ran. */
    public static String printed(Runnable action) {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
        } finally {
            // Restored in finally, so an action that throws does not leave later output captured.
            System.setOut(console);
        }
        return printed.toString();
    }

    public static List<String> chat() {
        return Minecraft.m_91087_().f_91065_.m_93076_().lines;
    }

    public static String lastChat() {
        // With an empty chat this asks for index -1, and a List answers that with
        // IndexOutOfBoundsException.
        return chat().get(chat().size() - 1);
    }

    public static ClientAPI api() {
        return JourneymapClient.getInstance().getClientAPI();
    }

    public static List<MarkerOverlay> markers() {
        return api().getMarkers(Context.UI.Fullscreen, Level.f_46428_);
    }

    public static List<DrawPolygonStep> polygons() {
        return api().getPolygonSteps(Context.UI.Fullscreen, Level.f_46428_);
    }

    /** Registered textures whose location starts with the prefix. */
    public static Map<ResourceLocation, AbstractTexture> textures(String prefix) {
        // The prefix is matched against the full id string: "fake:" matches every id in that
        // namespace. toMap collects into a new map, so registrations made afterwards do not show
        // in the result.
        return Minecraft.m_91087_().m_91097_().textures().entrySet().stream()
                .filter(entry -> entry.getKey().toString().startsWith(prefix))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
