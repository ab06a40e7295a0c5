package journeymap.api.v2.client.display;

import java.awt.geom.Point2D;

import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.api.v2.client.util.UIState;

import net.minecraft.core.BlockPos;

/**
 * Told of the mouse over an overlay on the fullscreen map.
 */
public interface IOverlayListener {
    void onMouseMove(UIState mapState, Point2D.Double mousePosition, BlockPos blockPosition);

    /** Returns true when the click was handled. */
    boolean onMouseClick(UIState mapState, Point2D.Double mousePosition, BlockPos blockPosition, int button, boolean doubleClick);

    void onOverlayMenuPopup(UIState mapState, Point2D.Double mousePosition, BlockPos blockPosition, ModPopupMenu modPopupMenu);
}
