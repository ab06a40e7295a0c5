/*
 * Holds one overlay's screen bounds and label position, which subclasses recompute in
 * updatePositions, and shares the visibility, text and minimap checks they draw with. isOnScreen
 * is the entry point each frame: it rebuilds derived state when the overlay is flagged, refreshes
 * positions, then tests the bounds against the view. invalidate and dispose hand off to the
 * subclass, and dispose runs its cleanup only once.
 */
package journeymap.client.render.draw;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.common.Context;
import journeymap.client.render.map.Renderer;
import journeymap.client.ui.UIManager;
import journeymap.client.ui.minimap.DisplayVars;
import journeymap.client.ui.minimap.Shape;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The draw step of one overlay: its screen bounds, its label position and its text.
 */
public abstract class BaseOverlayDrawStep<T extends Overlay> implements DrawStep {
    /**
     * Opaque white in ARGB.
     */
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    protected final T overlay;
    /**
     * Filled in place by updatePositions. The offsets are added only when testing or drawing,
     * never stored here.
     */
    protected final Rectangle2D.Double screenBounds = new Rectangle2D.Double();
    protected final Point2D.Double labelPosition = new Point2D.Double();
    /**
     * Volatile so the once-only guard in dispose is seen across threads.
     */
    private volatile boolean disposed;

    protected BaseOverlayDrawStep(T overlay) {
        this.overlay = overlay;
    }

    /** Brings the positions up to date and tells whether the overlay, moved by the offsets, meets the view. */
    public boolean isOnScreen(double xOffset, double yOffset, Renderer renderer, double rotation) {
        // The flag is cleared only after the rebuild returns, so a rebuild that throws leaves it
        // set for the next call.
        if (this.overlay.getNeedsRerender()) {
            this.onOverlayRerenderRequested(renderer);
            this.overlay.clearFlagForRerender();
        }
        // Runs on every call, flagged or not, since the renderer and rotation passed in can differ
        // each time.
        this.updatePositions(renderer, rotation);
        // Example: bounds at 10,20 with size 30 by 40 and offsets 5 and -5 are tested as 15,15
        // with size 30 by 40.
        return new Rectangle2D.Double(this.screenBounds.x + xOffset, this.screenBounds.y + yOffset,
                this.screenBounds.width, this.screenBounds.height).intersects(renderer.getView());
    }

    /** Text pass: the label at its position. Tooltip pass: the title while the mouse is over the overlay. */
    protected void drawText(GuiGraphics graphics, DrawStep.Pass pass, double xOffset, double yOffset, Renderer renderer, double fontScale, double rotation) {
        String label = this.overlay.getLabel();
        String title = this.overlay.getTitle();
        Point2D.Double mouse = renderer.getMouse();
        // Empty labels are skipped, but an empty non-null title still reaches the tooltip branch.
        // The Object pass draws no text.
        if (pass == DrawStep.Pass.Text && label != null && !label.isEmpty()) {
            graphics.drawString(label, this.labelPosition.x + xOffset, this.labelPosition.y + yOffset, TEXT_COLOR);
        } else if (pass == DrawStep.Pass.Tooltip && title != null && mouse != null
                && this.screenBounds.contains(mouse.x - xOffset, mouse.y - yOffset)) {
            // The hit test subtracts the offsets from the mouse, but the title is drawn at the raw
            // mouse point. Example: mouse 100,50 with offset 10,0 is tested as 90,50.
            graphics.drawString(title, mouse.x, mouse.y, TEXT_COLOR);
        }
    }

    protected boolean isTextInMinimap(Renderer renderer) {
        // Any map other than the minimap returns true. The minimap checks the label against its
        // own outline around the player's pixel.
        if (renderer.getUIState().ui == Context.UI.Minimap) {
            final Minecraft mc = Minecraft.m_91087_();
            final DisplayVars dv = UIManager.INSTANCE.getMiniMap().getDisplayVars();
            // The local player's position, in map pixels, is taken as the minimap's centre.
            Point2D centerPoint = renderer.getPixel(mc.f_91074_.m_20185_(), mc.f_91074_.m_20189_());
            Rectangle2D.Double centerRect = new Rectangle2D.Double(
                    centerPoint.getX() - dv.minimapWidth / 2,
                    centerPoint.getY() - dv.minimapHeight / 2,
                    dv.minimapWidth,
                    dv.minimapHeight);
            if (dv.getShape() == Shape.Circle) {
                // For a circular minimap, the label is inside when its distance from the centre is
                // less than half the minimap width.
                return centerPoint.distance(labelPosition) < dv.minimapWidth / 2;
            } else {
                // For other shapes, the label's window position is tested against a rectangle of
                // minimap size centred on the player's pixel.
                return centerRect.contains(renderer.getWindowPosition(labelPosition));
            }
        }

        return true;
    }

    protected abstract void onOverlayRerenderRequested(Renderer renderer);

    protected abstract void updatePositions(Renderer renderer, double rotation);

    protected abstract void invalidateDerivedState();

    protected abstract void disposeDerivedState();

    /** Drops what was derived from the overlay, so that it is derived anew. */
    public void invalidate() {
        this.invalidateDerivedState();
    }

    public void dispose() {
        // Later calls do nothing, so disposeDerivedState runs at most once per step; invalidate
        // has no such guard.
        if (!this.disposed) {
            this.disposed = true;
            this.disposeDerivedState();
        }
    }

    public boolean isDisposed() {
        return this.disposed;
    }
}
