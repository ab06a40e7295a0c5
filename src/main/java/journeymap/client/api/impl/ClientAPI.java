/*
 * Keeps each shown polygon and marker with its draw step, keyed by the overlay instance, along
 * with the added waypoints. show creates a step the first time an overlay is shown, or invalidates
 * and reuses the existing one, then gives it its texture and marks the overlay surfaces dirty.
 * remove disposes the step. The maps then ask for the steps whose overlay is active in their UI
 * and dimension.
 */
package journeymap.client.api.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.common.Context;
import journeymap.api.v2.common.waypoint.Waypoint;
import journeymap.client.render.draw.BaseOverlayDrawStep;
import journeymap.client.render.draw.DrawMarkerStep;
import journeymap.client.render.draw.DrawPolygonStep;
import journeymap.client.texture.SharedOverlayImageLease;
import journeymap.client.texture.SharedOverlayImageManager;
import journeymap.client.texture.WebMapTextureAdapterLease;
import journeymap.client.ui.UIManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * JourneyMap's client API: the shown overlays, by instance, each with its draw step, and the waypoints.
 */
public class ClientAPI implements IClientAPI {
    /**
     * Insertion ordered: showing an overlay again keeps its first position, so steps come back in
     * first-shown order.
     */
    private final Map<PolygonOverlay, DrawPolygonStep> polygons = new LinkedHashMap<>();
    private final Map<MarkerOverlay, DrawMarkerStep> markers = new LinkedHashMap<>();
    private final List<Waypoint> waypoints = new ArrayList<>();

    @Override
    public void show(Overlay overlay) throws Exception {
        // Anything that is not a PolygonOverlay is cast to MarkerOverlay, so other overlay types
        // throw ClassCastException before anything is stored.
        if (overlay instanceof PolygonOverlay polygon) {
            this.showPolygon(polygon);
        } else {
            this.showMarker((MarkerOverlay) overlay);
        }
        // Not reached if showing throws, so a failed show does not mark the surfaces dirty.
        UIManager.INSTANCE.markOverlaySurfacesDirty();
    }

    private void showPolygon(PolygonOverlay polygon) {
        DrawPolygonStep step = this.polygons.get(polygon);
        if (step == null) {
            step = new DrawPolygonStep(polygon);
        } else {
            // Drops the derived state of the earlier showing so the step is rebuilt from the
            // overlay's current values.
            step.invalidate();
        }
        // On failure the step is invalidated and the exception rethrown before put. A new step is
        // therefore never stored, while an existing one stays in the map in its invalidated state.
        try {
            adoptTextureSource(step, polygon.getShapeProperties());
            step.publishTextureSource();
        } catch (RuntimeException failure) {
            step.invalidate();
            throw failure;
        }
        this.polygons.put(polygon, step);
    }

    private void showMarker(MarkerOverlay marker) {
        DrawMarkerStep step = this.markers.get(marker);
        if (step == null) {
            step = new DrawMarkerStep(marker);
        } else {
            step.invalidate();
        }
        step.loadTexture();
        this.markers.put(marker, step);
    }

    /** The texture source of the shape: its shared image, or its image location, borrowed or adapted for the web map. */
    private static void adoptTextureSource(DrawPolygonStep step, ShapeProperties properties) {
        SharedOverlayImageManager images = SharedOverlayImageManager.getInstance();
        ResourceLocation location = properties.getImageLocation();
        Minecraft minecraft = Minecraft.m_91087_();
        // Three sources are tried in order: the shape's own image, shared through a lease; then a
        // location whose DynamicTexture is adapted for the web map; otherwise the location,
        // borrowed as is.
        if (properties.getImage() != null) {
            SharedOverlayImageLease lease = images.acquire(properties.getImage());
            try {
                // On success the lease belongs to the step. Closing it here on failure keeps it
                // from being left open.
                step.setNativeTextureSource(lease, lease.materialize());
            } catch (RuntimeException failure) {
                lease.close();
                throw failure;
            }
        } else if (location != null && images.isWebMapAvailable()
                && minecraft.m_91097_().m_174786_(location, null) instanceof DynamicTexture texture
                && minecraft.m_91098_().m_213713_(location).isEmpty()) {
            // Reached only when the web map is available, the m_91097_ lookup for the location
            // gives a DynamicTexture, and the m_91098_ lookup for it is empty.
            WebMapTextureAdapterLease adapter = new WebMapTextureAdapterLease(texture);
            try {
                step.setAdaptedTextureSource(location, adapter);
            } catch (RuntimeException failure) {
                // Closed here only on failure; otherwise the step holds the adapter.
                adapter.close();
                throw failure;
            }
        } else {
            // The second argument is the location only when the web map is available, otherwise
            // null. Both arguments are null when the shape has neither an image nor a location.
            step.setBorrowedTextureSource(location, images.isWebMapAvailable() ? location : null);
        }
    }

    @Override
    public void remove(Overlay overlay) {
        // Non-polygons are looked up among the markers. An overlay that was never shown yields
        // null and nothing is disposed, but the surfaces are still marked dirty.
        BaseOverlayDrawStep<?> step = overlay instanceof PolygonOverlay ? this.polygons.remove(overlay) : this.markers.remove(overlay);
        if (step != null) {
            step.dispose();
        }
        UIManager.INSTANCE.markOverlaySurfacesDirty();
    }

    @Override
    public void addWaypoint(String modId, Waypoint waypoint) {
        // Duplicates are kept, and getWaypoints returns this same list rather than a copy.
        this.waypoints.add(waypoint);
    }

    public List<Waypoint> getWaypoints() {
        return this.waypoints;
    }

    /** The draw steps of the shown polygons active in the map and in the dimension. */
    public List<DrawPolygonStep> getPolygonSteps(Context.UI ui, ResourceKey<Level> dimension) {
        return activeSteps(this.polygons, ui, dimension);
    }

    /** The draw steps of the shown markers active in the map and in the dimension. */
    public List<DrawMarkerStep> getMarkerSteps(Context.UI ui, ResourceKey<Level> dimension) {
        return activeSteps(this.markers, ui, dimension);
    }

    /** The shown markers active in the map and in the dimension. */
    public List<MarkerOverlay> getMarkers(Context.UI ui, ResourceKey<Level> dimension) {
        return this.markers.keySet().stream().filter(marker -> isActive(marker, ui, dimension)).toList();
    }

    /**
     * Filters in map order and returns an unmodifiable list of the matching step values.
     */
    private static <S> List<S> activeSteps(Map<? extends Overlay, S> steps, Context.UI ui, ResourceKey<Level> dimension) {
        return steps.entrySet().stream().filter(entry -> isActive(entry.getKey(), ui, dimension)).map(Map.Entry::getValue).toList();
    }

    private static boolean isActive(Overlay overlay, Context.UI ui, ResourceKey<Level> dimension) {
        // The dimension argument must be non-null, since equals is called on it. An overlay with a
        // null dimension never matches.
        return Arrays.asList(overlay.getActiveUIs()).contains(ui) && dimension.equals(overlay.getDimension());
    }
}
