/*
 * A filled outer ring of block positions with optional holes, drawn with the given shape
 * properties. The shape properties and the outer ring are fixed at construction, and only the
 * holes can be replaced afterwards, which raises the rerender flag.
 */
package journeymap.api.v2.client.display;

import java.util.List;

import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A filled area, with optional holes.
 */
public class PolygonOverlay extends Overlay {
    private final ShapeProperties shapeProperties;
    private final MapPolygon outerArea;
    private List<MapPolygon> holes;

    public PolygonOverlay(String modId, ResourceKey<Level> dimension, ShapeProperties shapeProperties, MapPolygon outerArea) {
        super(modId);
        // This goes through the setter, which also raises the rerender flag; for a new overlay the
        // flag is already true, so this has no further effect.
        this.setDimension(dimension);
        this.shapeProperties = shapeProperties;
        this.outerArea = outerArea;
    }

    public MapPolygon getOuterArea() {
        return this.outerArea;
    }

    public List<MapPolygon> getHoles() {
        // Returns null until setHoles is called.
        return this.holes;
    }

    public void setHoles(List<MapPolygon> holes) {
        this.holes = holes;
        this.flagForRerender();
    }

    public ShapeProperties getShapeProperties() {
        return this.shapeProperties;
    }
}
