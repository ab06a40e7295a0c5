/*
 * Holds an unmodifiable ring of block positions used as a polygon outline or hole. Both
 * constructors copy the input, so later changes to the caller's array or list are not seen.
 */
package journeymap.api.v2.client.model;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * A ring of block positions.
 */
public class MapPolygon {
    private final List<BlockPos> points;

    public MapPolygon(BlockPos... points) {
        this(Arrays.asList(points));
    }

    public MapPolygon(List<BlockPos> points) {
        this.points = List.copyOf(points);
    }

    public List<BlockPos> getPoints() {
        return this.points;
    }
}
