/*
 * Holds an icon anchored at one block position. Changing either one through its setter raises the
 * rerender flag so the draw step rebuilds. The constructor sets them without the flag, since a new
 * overlay already starts flagged.
 */
package journeymap.api.v2.client.display;

import journeymap.api.v2.client.model.MapImage;

import net.minecraft.core.BlockPos;

/**
 * An icon at a block.
 */
public class MarkerOverlay extends Overlay {
    private BlockPos point;
    private MapImage icon;

    public MarkerOverlay(String modId, BlockPos point, MapImage icon) {
        super(modId);
        this.point = point;
        this.icon = icon;
    }

    public BlockPos getPoint() {
        return this.point;
    }

    public void setPoint(BlockPos point) {
        this.point = point;
        this.flagForRerender();
    }

    public MapImage getIcon() {
        return this.icon;
    }

    public void setIcon(MapImage icon) {
        this.icon = icon;
        this.flagForRerender();
    }
}
