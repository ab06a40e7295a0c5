/*
 * Holds the fullscreen map's addon buttons and routes mouse input to marker listeners. Building it
 * fires the addon-button event, and buttons added through the two add methods go into one list,
 * which press searches by label. Moves and clicks share one hit test: the renderer is centred on
 * the player, the block under the cursor is found, and each listener of a fullscreen marker in the
 * player's dimension whose icon holds the point is called.
 */
package journeymap.client.ui.fullscreen;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import journeymap.api.v2.client.display.IOverlayListener;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.event.FullscreenDisplayEvent;
import journeymap.api.v2.client.fullscreen.IThemeButton;
import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.api.v2.client.fullscreen.ThemeButtonDisplay;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.Context;
import journeymap.api.v2.common.event.FullscreenEventRegistry;
import journeymap.client.JourneymapClient;
import journeymap.client.render.draw.DrawMarkerStep;
import journeymap.client.render.map.Renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * The fullscreen map: centred on the player, with the addon button strip that plugins fill when it opens.
 */
public class Fullscreen implements ThemeButtonDisplay {
    /**
     * One fixed view size serves both drawing and hit testing, so icon bounds match what render
     * draws.
     */
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;
    public static final int RIGHT_BUTTON = 1;
    /**
     * Largest gap, in milliseconds, between two presses of one button for the second to count as a
     * double click.
     */
    private static final long DOUBLE_CLICK_MILLIS = 250;

    private final Renderer renderer = new Renderer(Context.UI.Fullscreen);
    private final List<AddonButton> buttons = new ArrayList<>();
    /**
     * -1 means no first click is waiting, so the next click cannot be a double click.
     */
    private int lastClickButton = -1;
    private long lastClickMillis;

    public Fullscreen() {
        // Listeners of this event get the map as a ThemeButtonDisplay and may add buttons through
        // the methods below.
        FullscreenEventRegistry.ADDON_BUTTON_DISPLAY_EVENT.fire(new FullscreenDisplayEvent.AddonButtonDisplayEvent(this));
    }

    /** A button of the addon strip. */
    public static final class AddonButton implements IThemeButton {
        private final String label;
        private final boolean toggle;
        private boolean toggled;
        private final Consumer<IThemeButton> onPress;

        private AddonButton(String label, boolean toggle, boolean toggled, Consumer<IThemeButton> onPress) {
            this.label = label;
            this.toggle = toggle;
            this.toggled = toggled;
            this.onPress = onPress;
        }

        public String getLabel() {
            return this.label;
        }

        public boolean isToggled() {
            return this.toggled;
        }

        /** Runs the action once; a toggle button flips its state first. */
        public void press() {
            // The state flips before the action runs, so the action reads the new state through
            // isToggled.
            if (this.toggle) {
                this.toggled = !this.toggled;
            }
            this.onPress.accept(this);
        }
    }

    @Override
    public IThemeButton addThemeButton(String label, ResourceLocation icon, Consumer<IThemeButton> onPress) {
        return this.add(new AddonButton(label, false, false, onPress));
    }

    @Override
    public IThemeButton addThemeToggleButton(String label, ResourceLocation icon, boolean toggled, Consumer<IThemeButton> onPress) {
        return this.add(new AddonButton(label, true, toggled, onPress));
    }

    private AddonButton add(AddonButton button) {
        this.buttons.add(button);
        return button;
    }

    public List<AddonButton> getButtons() {
        return this.buttons;
    }

    public void press(String label) {
        // When labels repeat, only the first button with exactly this label is pressed. An unknown
        // label throws IllegalArgumentException.
        this.buttons.stream().filter(button -> button.label.equals(label)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No button " + label)).press();
    }

    public Renderer getRenderer() {
        return this.renderer;
    }

    /** Draws a frame; tells whether the overlay layer was redrawn. */
    public boolean render(GuiGraphics graphics, MultiBufferSource multiBufferSource) {
        return this.renderer.drawFrame(graphics, multiBufferSource, WIDTH, HEIGHT);
    }

    public void mouseMoved(double x, double y) {
        this.forEachListenerUnder(x, y, (listener, state, point, block) -> listener.onMouseMove(state, point, block));
    }

    /** A left click calls onMouseClick (a second click of the same button soon after is a double click); a right click opens the popup menu. */
    public void mouseClicked(double x, double y, int button) {
        long now = System.currentTimeMillis();
        // Example: left clicks at 1000 and 1200 ms are 200 apart, within 250, so the second is a
        // double click. A right click between them would break the pair.
        boolean doubleClick = button == this.lastClickButton && now - this.lastClickMillis <= DOUBLE_CLICK_MILLIS;
        // Clearing the pending button after a double click makes a third quick click start a new
        // pair.
        this.lastClickButton = doubleClick ? -1 : button;
        this.lastClickMillis = now;
        this.forEachListenerUnder(x, y, (listener, state, point, block) -> {
            // A right click never reaches onMouseClick, and each listener gets its own new popup
            // menu.
            if (button == RIGHT_BUTTON) {
                listener.onOverlayMenuPopup(state, point, block, new ModPopupMenu());
            } else {
                listener.onMouseClick(state, point, block, button, doubleClick);
            }
        });
    }

    private interface ListenerCall {
        void call(IOverlayListener listener, UIState state, Point2D.Double point, BlockPos block);
    }

    /** Calls the listener of each shown marker whose icon, placed by its anchor at the marker's block, is under the cursor. */
    private void forEachListenerUnder(double x, double y, ListenerCall call) {
        // Centring on the player's current position first keeps bounds right even if the player
        // moved since the last frame.
        this.renderer.centerOnPlayer(WIDTH, HEIGHT);
        Point2D.Double point = new Point2D.Double(x, y);
        this.renderer.setMouse(point);
        BlockPos block = this.renderer.getBlockAt(point);
        // Reads the player's dimension, so this needs a player in a world.
        var dimension = Minecraft.m_91087_().f_91074_.m_9236_().m_46472_();
        for (MarkerOverlay marker : JourneymapClient.getInstance().getClientAPI().getMarkers(Context.UI.Fullscreen, dimension)) {
            // Markers without a listener are skipped. Where icons overlap, every marker under the
            // point is called, in the order getMarkers returns them.
            if (marker.getOverlayListener() != null && DrawMarkerStep.getIconBounds(this.renderer, marker).contains(point)) {
                call.call(marker.getOverlayListener(), this.renderer.getUIState(), point, block);
            }
        }
    }
}
