package journeymap.api.v2.client.util;

import journeymap.api.v2.common.Context;

import net.minecraft.world.phys.AABB;

/**
 * A map's state as the overlays see it.
 */
public class UIState {
    public final Context.UI ui;
    /** The blocks in view. */
    public final AABB blockBounds;

    public UIState(Context.UI ui, AABB blockBounds) {
        this.ui = ui;
        this.blockBounds = blockBounds;
    }
}
