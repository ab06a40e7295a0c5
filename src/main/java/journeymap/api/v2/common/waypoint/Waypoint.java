package journeymap.api.v2.common.waypoint;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A named position in a dimension.
 */
public record Waypoint(String modId, String name, BlockPos position, ResourceKey<Level> dimension, boolean persistent) {
}
