package journeymap.client.render.map;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.Context;
import journeymap.client.JourneymapClient;
import journeymap.client.api.impl.ClientAPI;
import journeymap.client.render.draw.DrawStep;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * One map view: its UI, centre, pixels per block, size, rotation and the mouse; and its overlay layer.
 */
public class Renderer {
    public static final double PIXELS_PER_BLOCK = 1;
    /**
     * The vertical extent of the UIState box.
     */
    private static final double MIN_Y = -64;
    private static final double MAX_Y = 320;
    /** The maps here are not rotated. */
    private static final double ROTATION = 0;

    private final Context.UI ui;
    private double centerX;
    private double centerZ;
    private int blockY;
    private int width;
    private int height;
    private Point2D.Double mouse;
    private UIState uiState;
    /**
     * This starts true, so the first frame always draws.
     */
    private boolean overlaySurfaceDirty = true;
    private List<Object> drawnView;

    public Renderer(Context.UI ui) {
        this.ui = ui;
        this.uiState = new UIState(ui, null);
    }

    /** Centres the view on the player. */
    public void centerOnPlayer(int width, int height) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        this.centerX = player.m_20185_();
        this.centerZ = player.m_20189_();
        this.blockY = player.m_20183_().m_123342_();
        this.width = width;
        this.height = height;
        // This is half the view in blocks. For example, a width of 200 gives 100 blocks on each
        // side of the centre.
        double halfWidth = width / 2.0 / PIXELS_PER_BLOCK;
        double halfHeight = height / 2.0 / PIXELS_PER_BLOCK;
        this.uiState = new UIState(this.ui, new AABB(this.centerX - halfWidth, MIN_Y, this.centerZ - halfHeight,
                this.centerX + halfWidth, MAX_Y, this.centerZ + halfHeight));
    }

    /**
     * Draws a frame centred on the player: the overlay layer is redrawn, pass by pass, from the shown polygons, then
     * markers, active in this map and in the player's dimension, only when it was marked dirty or the view or mouse
     * changed. Tells whether it was redrawn.
     */
    public boolean drawFrame(GuiGraphics graphics, MultiBufferSource multiBufferSource, int width, int height) {
        this.centerOnPlayer(width, height);
        // This is the key of the drawn view. Arrays.asList compares its items one by one, so a
        // null mouse matches a null mouse. Rotation is left out because it never changes.
        List<Object> view = Arrays.asList(this.centerX, this.centerZ, width, height, this.mouse);
        if (!this.overlaySurfaceDirty && view.equals(this.drawnView)) {
            return false;
        }
        // The flag is cleared before the steps draw, so a request made while drawing still holds
        // for the next frame.
        this.overlaySurfaceDirty = false;
        this.drawnView = view;
        var dimension = Minecraft.m_91087_().f_91074_.m_9236_().m_46472_();
        ClientAPI api = JourneymapClient.getInstance().getClientAPI();
        // Polygons come before markers, so within each pass the markers draw over them.
        List<DrawStep> steps = new ArrayList<>(api.getPolygonSteps(this.ui, dimension));
        steps.addAll(api.getMarkerSteps(this.ui, dimension));
        // Passes form the outer loop: every step finishes one pass before any step starts the
        // next. Marker text relies on this, because the Object pass sets its onScreen.
        for (DrawStep.Pass pass : DrawStep.Pass.values()) {
            for (DrawStep step : steps) {
                step.draw(graphics, multiBufferSource, pass, 0, 0, this, 1, ROTATION);
            }
        }
        return true;
    }

    public UIState getUIState() {
        return this.uiState;
    }

    /** The grid pixel of a world position. */
    public Point2D.Double getPixel(double blockX, double blockZ) {
        // With centerX 100 and width 200, blockX 110 gives (110 − 100) × 1 + 100 = 110.
        return new Point2D.Double((blockX - this.centerX) * PIXELS_PER_BLOCK + this.width / 2.0,
                (blockZ - this.centerZ) * PIXELS_PER_BLOCK + this.height / 2.0);
    }

    /** The grid pixel of a block's corner, unrounded. */
    public Point2D.Double getBlockPixelInGridExact(BlockPos pos) {
        return this.getPixel(pos.m_123341_(), pos.m_123343_());
    }

    /** The block under a pixel of the view. */
    public BlockPos getBlockAt(Point2D.Double pixel) {
        // Math.floor, not a cast, so negative positions round down. For example, −0.5 is block −1,
        // not 0. Y is the player's block Y.
        return new BlockPos((int) Math.floor(this.centerX + (pixel.x - this.width / 2.0) / PIXELS_PER_BLOCK), this.blockY,
                (int) Math.floor(this.centerZ + (pixel.y - this.height / 2.0) / PIXELS_PER_BLOCK));
    }

    /** The point turned by the view's rotation about its centre. */
    public Point2D.Double getWindowPosition(Point2D point) {
        Point2D.Double turned = new Point2D.Double();
        // With ROTATION 0 this is the identity, so the point comes back unmoved.
        AffineTransform.getRotateInstance(Math.toRadians(ROTATION), this.width / 2.0, this.height / 2.0).transform(point, turned);
        return turned;
    }

    public Rectangle2D.Double getView() {
        return new Rectangle2D.Double(0, 0, this.width, this.height);
    }

    public Point2D.Double getMouse() {
        return this.mouse;
    }

    public void setMouse(Point2D.Double mouse) {
        this.mouse = mouse;
    }

    /** Asks the map to redraw its overlay layer. */
    public void markOverlaySurfaceDirty() {
        this.overlaySurfaceDirty = true;
    }

}
