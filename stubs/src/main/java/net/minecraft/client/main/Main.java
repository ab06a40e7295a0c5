// Stand-in for the game itself: it does the host's part and no more. It creates the Minecraft client, starts
// JourneyMap as the mod loader would, then reads commands from standard input, one a line, and after each runs
// a game tick: JourneyMap's client tick, then the client thread's queued tasks.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import journeymap.api.services.Services;
import journeymap.api.v2.common.Context;
import journeymap.client.JourneymapClient;
import journeymap.client.render.draw.DrawPolygonStep;
import journeymap.client.render.map.Renderer;
import journeymap.client.ui.UIManager;
import journeymap.client.ui.fullscreen.Fullscreen;
import journeymap.client.ui.minimap.Shape;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class Main {
    private static Minecraft minecraft;
    private static JourneymapClient journeymap;

    private Main() {
    }

    /**
     * The args are ignored, whereas the game's own Main parses launch options from them.
     */
    public static void main(String[] args) throws IOException {
        start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Stops at end of input or on a line that is only quit, whereas the game runs until its
        // window closes.
        while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
            run(line);
        }
    }

    /** Creates the game and starts JourneyMap. */
    public static void start() {
        minecraft = new Minecraft();
        journeymap = new JourneymapClient();
    }

    /** Runs one command, then a game tick. */
    public static void run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            command(words, line.trim());
        } catch (RuntimeException failure) {
            System.out.println("! " + failure.getMessage());
        }
        journeymap.tick();
        minecraft.m_18699_();
    }

    private static void command(String[] words, String line) {
        LocalPlayer player = minecraft.f_91074_;
        Fullscreen fullscreen = UIManager.INSTANCE.getFullscreen();
        switch (words[0]) {
            case "" -> {
                // A blank line is a tick with no command.
            }
            case "join" -> {
                String dimension = words.length > 4 ? words[4] : "overworld";
                minecraft.f_91074_ = new LocalPlayer(new Level(new ResourceKey<>(new ResourceLocation("minecraft", dimension))),
                        Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            }
            case "move" -> inWorld(player).m_6034_(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            case "leave" -> minecraft.f_91074_ = null;
            case "map" -> {
                fullscreen = UIManager.INSTANCE.openFullscreen();
                for (Fullscreen.AddonButton button : fullscreen.getButtons()) {
                    System.out.println("button: " + button.getLabel() + (button.isToggled() ? " (on)" : ""));
                }
                if (player != null) {
                    fullscreen.getRenderer().centerOnPlayer(Fullscreen.WIDTH, Fullscreen.HEIGHT);
                    System.out.println("view: " + Fullscreen.WIDTH + "x" + Fullscreen.HEIGHT + ", centre block "
                            + player.m_20183_().m_123341_() + " " + player.m_20183_().m_123343_() + ", "
                            + Renderer.PIXELS_PER_BLOCK + " pixels per block");
                }
            }
            case "close" -> UIManager.INSTANCE.closeFullscreen();
            case "press" -> open(fullscreen).press(line.substring("press".length()).trim());
            case "mouse" -> open(fullscreen, player).mouseMoved(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "click" -> open(fullscreen, player).mouseClicked(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                    words.length > 3 && words[3].equals("right") ? Fullscreen.RIGHT_BUTTON : 0);
            case "frame" -> {
                inWorld(player);
                GuiGraphics hud = new GuiGraphics();
                print("minimap", hud, UIManager.INSTANCE.getMiniMap().render(hud, new MultiBufferSource()));
                if (fullscreen != null) {
                    GuiGraphics screen = new GuiGraphics();
                    print("fullscreen", screen, fullscreen.render(screen, new MultiBufferSource()));
                }
            }
            case "minimap" -> UIManager.INSTANCE.getMiniMap().setShape(words[1].equals("square") ? Shape.Square : Shape.Circle);
            case "webmap" -> webMap(words[1], player);
            case "waypoints" -> journeymap.getClientAPI().getWaypoints().forEach(waypoint -> System.out.println("waypoint: "
                    + waypoint.name() + " at " + waypoint.position() + " in " + waypoint.dimension()));
            default -> throw new IllegalArgumentException("Unknown command: " + line);
        }
    }

    private static void webMap(String action, LocalPlayer player) {
        switch (action) {
            case "start" -> Services.WEB_MAP_SERVICE.start();
            case "stop" -> Services.WEB_MAP_SERVICE.stop();
            default -> {
                Map<String, Long> published = new TreeMap<>(journeymap.getClientAPI()
                        .getPolygonSteps(Context.UI.Fullscreen, inWorld(player).m_9236_().m_46472_()).stream()
                        .collect(Collectors.groupingBy(step -> String.valueOf(step.getTextureResource()), Collectors.counting())));
                published.forEach((texture, count) -> System.out.println("webmap texture: " + texture + " x" + count));
            }
        }
    }

    private static LocalPlayer inWorld(LocalPlayer player) {
        if (player == null) {
            throw new IllegalStateException("Join a world first");
        }
        return player;
    }

    /** The open map, with the player in a world. */
    private static Fullscreen open(Fullscreen fullscreen, LocalPlayer player) {
        inWorld(player);
        return open(fullscreen);
    }

    private static Fullscreen open(Fullscreen fullscreen) {
        if (fullscreen == null) {
            throw new IllegalStateException("Open the map first");
        }
        return fullscreen;
    }

    /** Prints what a map drew: polygons, triangles, textures, strokes, icons with their textures, and labels. */
    private static void print(String map, GuiGraphics graphics, boolean redrawn) {
        if (!redrawn) {
            System.out.println(map + ": overlay layer unchanged");
            return;
        }
        int triangles = graphics.triangles.stream().mapToInt(fill -> fill.points().size() / 3).sum();
        String textures = textureNames(graphics.triangles.stream().map(GuiGraphics.Triangles::texture));
        String icons = textureNames(graphics.images.stream().map(GuiGraphics.Image::texture));
        String labels = graphics.texts.stream().map(GuiGraphics.Text::text).collect(Collectors.joining(" | "));
        System.out.println(map + ": " + graphics.triangles.size() + " polygons, " + triangles + " triangles, textures ["
                + textures + "], " + graphics.lines.size() + " strokes, " + graphics.images.size() + " icons ["
                + icons + "], labels [" + labels + "]");
    }

    /** The distinct names of the textures, sorted. */
    private static String textureNames(Stream<AbstractTexture> textures) {
        return textures.map(Main::textureName).distinct().sorted().collect(Collectors.joining(", "));
    }

    private static String textureName(AbstractTexture texture) {
        if (texture == null) {
            return "none";
        }
        return minecraft.m_91097_().textures().entrySet().stream().filter(entry -> entry.getValue() == texture)
                .map(entry -> entry.getKey().toString()).findFirst().orElse("unregistered");
    }
}
