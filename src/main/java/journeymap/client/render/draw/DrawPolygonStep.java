/*
 * Draws a polygon overlay with optional holes onto a map: the outer ring and holes are
 * triangulated with earcut, and the triangle vertices are cached in a revision-checked entry that
 * invalidation, disposal and the calling thread all consult. updatePositions projects the cached
 * vertices and each ring into screen pixels and sets the screen bounds and label position. The
 * Object pass decides visibility and draws fill, stroke and texture; the Text and Tooltip passes
 * reuse the onScreen result from that pass, so the Object pass must run first in a frame. A
 * texture source is adopted through one of three setters, optionally published for the web map,
 * and released when derived state is invalidated or disposed.
 */
package journeymap.client.render.draw;

import com.mojang.blaze3d.platform.NativeImage;

import earcut4j.Earcut;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.client.model.TextProperties;
import journeymap.api.v2.common.Context;
import journeymap.client.render.map.Renderer;
import journeymap.client.texture.MaterializedOverlayImage;
import journeymap.client.texture.SharedOverlayImageLease;
import journeymap.client.texture.TextureAccess;
import journeymap.client.texture.TextureCache;
import journeymap.client.texture.WebMapTextureAdapterLease;
import journeymap.common.Journeymap;
import journeymap.common.helper.JMResourceLocation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public class DrawPolygonStep extends BaseOverlayDrawStep<PolygonOverlay> {
    /**
     * Measured in block units; a polygon whose block extent comes within this distance of the
     * visible minimap box is still laid out and drawn.
     */
    private static final double MINIMAP_CULL_MARGIN = 512D;
    /**
     * Both sentinels hold empty lists and are told apart only by identity, so a genuine empty
     * triangulation (a new entry) still counts as cached.
     */
    private static final TriangulationCacheEntry INVALID_TRIANGULATION = new TriangulationCacheEntry(List.of());
    private static final TriangulationCacheEntry CLOSED_TRIANGULATION = new TriangulationCacheEntry(List.of());
    /**
     * Triangle vertices in screen pixels, three consecutive points per triangle, in the order
     * returned by ensureTriangulation.
     */
    protected List<Point2D.Double> fillPoints = new ArrayList<>();
    /**
     * One ring per entry: the outer area first, then each hole in overlay order.
     */
    protected List<List<Point2D.Double>> strokePoints = new ArrayList<>();
    /**
     * Block coordinates running parallel to fillPoints, one per fill vertex.
     */
    protected List<Point2D.Double> texturePoints = new ArrayList<>();
    private SharedOverlayImageLease sharedImageLease;
    private MaterializedOverlayImage materializedImage;
    private WebMapTextureAdapterLease webMapTextureAdapterLease;
    private ResourceLocation textureResource;
    private ResourceLocation webMapTextureResource;
    private AbstractTexture texture;
    private volatile ResourceLocation publishedTextureResource;
    private boolean textureSourceActive;
    private volatile TriangulationCacheEntry triangulation = INVALID_TRIANGULATION;
    /** Identity of the published triangulation. Advances when cached points are invalidated. */
    private volatile long triangulationRevision;
    /** Render-thread-only marker for overlay work already covered by the current draw frame. */
    private boolean drawingGeometry;

    boolean doRender = true;
    boolean onScreen;

    public DrawPolygonStep(PolygonOverlay polygon) {
        super(polygon);
    }

    @Override
    public void draw(GuiGraphics graphics, MultiBufferSource multiBufferSource, DrawStep.Pass pass, double xOffset, double yOffset, Renderer mapRenderer, double fontScale, double rotation) {
        if (pass == DrawStep.Pass.Object) {
            drawGeometry(graphics, multiBufferSource, xOffset, yOffset, mapRenderer, fontScale, rotation);
        } else if (pass == DrawStep.Pass.Text || pass == DrawStep.Pass.Tooltip) {
            drawTextLayer(graphics, pass, xOffset, yOffset, mapRenderer, fontScale, rotation);
        }
    }

    public void drawGeometry(GuiGraphics graphics, MultiBufferSource multiBufferSource, double xOffset, double yOffset, Renderer mapRenderer, double fontScale, double rotation) {
        // With no outer points there is nothing to draw, so stale geometry is dropped and any
        // pending rerender flag is acknowledged and cleared here.
        if (overlay.getOuterArea().getPoints().isEmpty()) {
            clearGeometryState();
            if (overlay.getNeedsRerender()) {
                invalidateTriangulation();
            }
            overlay.clearFlagForRerender();
            return;
        }

        // Reset first so that if isOnScreen throws, the text pass sees the polygon as off screen.
        onScreen = false;
        // While this flag is set, a rerender request raised inside isOnScreen reaches
        // onOverlayRerenderRequested, which then skips marking the surface dirty.
        drawingGeometry = true;
        try {
            onScreen = isOnScreen(xOffset, yOffset, mapRenderer, rotation);
        } finally {
            drawingGeometry = false;
        }

        if (onScreen && doRender) {
            ensureTexture();
            DrawUtil.drawPolygon(graphics, multiBufferSource, xOffset, yOffset, fillPoints, strokePoints, texturePoints,
                    texture, overlay.getShapeProperties());
        }
    }

    public void drawTextLayer(GuiGraphics graphics, DrawStep.Pass pass, double xOffset, double yOffset, Renderer mapRenderer, double fontScale, double rotation) {
        if (!isDisposed() && overlay.getNeedsRerender()) {
            mapRenderer.markOverlaySurfaceDirty();
        }
        // onScreen and doRender come from the latest Object pass; text is never drawn for a
        // polygon that geometry found off screen or culled.
        if (onScreen && doRender && isTextInMinimap(mapRenderer)) {
            super.drawText(graphics, pass, xOffset, yOffset, mapRenderer, fontScale, rotation);
        }
    }

    @Override
    protected void onOverlayRerenderRequested(Renderer mapRenderer) {
        invalidateTriangulation();
        // Outside a geometry pass the renderer has to be told to redraw; inside one, the current
        // frame already covers the change.
        if (!drawingGeometry) {
            mapRenderer.markOverlaySurfaceDirty();
        }
    }

    private synchronized void invalidateTriangulation() {
        // Disposal is terminal: once closed, an invalidation must not reopen the cache, or
        // ensureTriangulation would recompute for a disposed step.
        if (triangulation == CLOSED_TRIANGULATION) {
            return;
        }
        triangulation = INVALID_TRIANGULATION;
        // Bumping the revision makes any computation that started before this call discard its
        // result instead of caching it.
        triangulationRevision++;
    }

    @ApiStatus.Internal
    public void setNativeTextureSource(SharedOverlayImageLease lease, MaterializedOverlayImage materialized) {
        // Only one texture source may be held at a time; every setter checks that all texture
        // fields are empty before storing anything.
        Objects.requireNonNull(lease, "lease");
        Objects.requireNonNull(materialized, "materialized");
        validateCanAdoptTextureSource();
        this.sharedImageLease = lease;
        this.materializedImage = materialized;
        textureSourceActive = true;
    }

    @ApiStatus.Internal
    public void setBorrowedTextureSource(@Nullable ResourceLocation renderLocation, @Nullable ResourceLocation webMapLocation) {
        // Both locations may be null, which leaves the source active with no texture; a web-map
        // location on its own is rejected.
        if (renderLocation == null && webMapLocation != null) {
            throw new IllegalArgumentException("Polygon webmap texture requires a render texture");
        }
        validateCanAdoptTextureSource();
        this.textureResource = renderLocation;
        this.webMapTextureResource = webMapLocation;
        textureSourceActive = true;
    }

    @ApiStatus.Internal
    public void setAdaptedTextureSource(ResourceLocation renderLocation, WebMapTextureAdapterLease adapterLease) {
        Objects.requireNonNull(renderLocation, "renderLocation");
        Objects.requireNonNull(adapterLease, "adapterLease");
        // Called before any field is set, so a failing lease throws while the step is still
        // unadopted.
        adapterLease.location();
        validateCanAdoptTextureSource();
        this.textureResource = renderLocation;
        this.webMapTextureAdapterLease = adapterLease;
        textureSourceActive = true;
    }

    @ApiStatus.Internal
    public void publishTextureSource() {
        // Callers must adopt a source before publishing it. The branches follow whichever setter
        // ran, and for a borrowed source the web-map location (possibly null) is published.
        if (!textureSourceActive) {
            throw new IllegalStateException("Polygon texture source was not adopted");
        }
        if (sharedImageLease != null) {
            sharedImageLease.publishForWebMap();
            publishedTextureResource = materializedImage.location();
        } else if (webMapTextureAdapterLease != null) {
            publishedTextureResource = webMapTextureAdapterLease.publishForWebMap();
        } else {
            publishedTextureResource = webMapTextureResource;
        }
    }

    private void validateCanAdoptTextureSource() {
        if (isDisposed()) {
            throw new IllegalStateException("Cannot adopt a texture on a disposed polygon draw step");
        }
        if (textureSourceActive || sharedImageLease != null || materializedImage != null || webMapTextureAdapterLease != null
                || textureResource != null || webMapTextureResource != null || texture != null) {
            throw new IllegalStateException("Polygon texture source must be invalidated before replacement");
        }
    }

    @Nullable
    public ResourceLocation getTextureResource() {
        return publishedTextureResource;
    }

    @Override
    protected void invalidateDerivedState() {
        // Unlike disposal, the cache only goes back to invalid, so the next updatePositions can
        // triangulate again.
        invalidateTriangulation();
        clearDerivedState();
    }

    @Override
    protected void disposeDerivedState() {
        closeTriangulation();
        clearDerivedState();
    }

    private synchronized void closeTriangulation() {
        if (triangulation != CLOSED_TRIANGULATION) {
            triangulation = CLOSED_TRIANGULATION;
        }
    }

    private void clearDerivedState() {
        // Leases are copied into locals and the fields cleared before close is called, so the step
        // already holds no source by the time the leases are closed.
        SharedOverlayImageLease localLease = sharedImageLease;
        WebMapTextureAdapterLease localAdapterLease = webMapTextureAdapterLease;
        sharedImageLease = null;
        webMapTextureAdapterLease = null;
        materializedImage = null;
        textureResource = null;
        webMapTextureResource = null;
        texture = null;
        textureSourceActive = false;
        clearGeometryState();
        if (localLease != null) {
            localLease.close();
        }
        if (localAdapterLease != null) {
            localAdapterLease.close();
        }
    }

    private void clearGeometryState() {
        fillPoints.clear();
        strokePoints.clear();
        texturePoints.clear();
        screenBounds.setRect(0, 0, 0, 0);
        onScreen = false;
        doRender = true;
    }

    protected void ensureTexture() {
        // Resolution order: a texture already cached, then the materialized image, then a lookup
        // by textureResource. A failed lookup is logged and leaves texture null, so the next draw
        // tries again.
        if (texture != null) {
            return;
        }
        if (materializedImage != null) {
            texture = materializedImage.texture();
            return;
        }
        if (textureResource == null) {
            return;
        }
        try {
            texture = resolveRenderTexture(textureResource);
        } catch (Exception e) {
            Journeymap.getLogger().error("Error getting PolygonOverlay texture: " + e, e);
        }
    }

    /**
     * Prefers an already registered texture before falling back to a copy of the cached image.
     */
    private static AbstractTexture resolveRenderTexture(ResourceLocation location) throws Exception {
        TextureManager manager = Minecraft.m_91087_().m_91097_();
        // An existing texture of either of these types is used directly; any other result,
        // including null, falls through to the copy kept under the "fake" namespace with the same
        // path.
        AbstractTexture registered = manager.m_174786_(location, null);
        if (registered instanceof TextureAccess || registered instanceof DynamicTexture) {
            return registered;
        }

        ResourceLocation fakeLocation = JMResourceLocation.fromNamespaceAndPath("fake", location.m_135815_());
        AbstractTexture fake = manager.m_174786_(fakeLocation, null);
        if (fake == null) {
            // The source image is closed when the try block ends, so it is cloned into a new image
            // of the same size that the DynamicTexture can keep.
            try (NativeImage nativeImage = TextureCache.resolveImage(location)) {
                NativeImage clonedImage = new NativeImage(nativeImage.m_84982_(), nativeImage.m_85084_(), false);
                clonedImage.m_85054_(nativeImage);
                DynamicTexture dynamicTexture = new DynamicTexture(clonedImage);
                manager.m_118495_(fakeLocation, dynamicTexture);
                return dynamicTexture;
            }
        }
        return fake;
    }

    @Override
    protected void updatePositions(final Renderer renderer, final double rotation) {
        final List<BlockPos> outerPoints = overlay.getOuterArea().getPoints();
        if (outerPoints.isEmpty()) {
            return;
        }

        // Minimap culling only: if the block extent misses the padded visible box, doRender is
        // cleared and the previous pixel lists are left untouched.
        if (Context.UI.Minimap == renderer.getUIState().ui) {
            AABB visible = renderer.getUIState().blockBounds;
            if (visible != null && !overlapsMinimapBounds(outerPoints, visible)) {
                doRender = false;
                return;
            }
        }

        doRender = true;
        // Each group of three blocks is one triangle; every vertex is projected and also kept as a
        // texture coordinate in the same order.
        final List<BlockPos> points = ensureTriangulation();

        this.fillPoints.clear();
        this.texturePoints.clear();
        for (final BlockPos pos : points) {
            final Point2D.Double pixel = renderer.getBlockPixelInGridExact(pos);
            if (this.fillPoints.isEmpty()) {
                // The first pixel starts a 1x1 rectangle and later pixels grow it, so the bounds
                // are never seeded from a stale rectangle.
                screenBounds.setRect(pixel.x, pixel.y, 1, 1);
            } else {
                screenBounds.add(pixel);
            }
            this.fillPoints.add(pixel);
            this.texturePoints.add(new Point2D.Double(pos.m_123341_(), pos.m_123343_()));
        }

        // Only non-centred strokes need a known winding so the stroke falls on a consistent side;
        // a centred stroke keeps the input order.
        boolean needClockwise = overlay.getShapeProperties()
                .getStrokePosition() != ShapeProperties.StrokePosition.CENTER;
        this.strokePoints.clear();

        this.strokePoints.add(toScreen(renderer, overlay.getOuterArea(), needClockwise, false));
        if (overlay.getHoles() != null) {
            for (final MapPolygon hole : overlay.getHoles()) {
                this.strokePoints.add(toScreen(renderer, hole, needClockwise, true));
            }
        }

        TextProperties textProperties = overlay.getTextProperties();
        // The label is anchored at the centre of the triangle bounds, shifted by the text offsets
        // given in screen pixels.
        labelPosition.setLocation(screenBounds.getCenterX() + textProperties.getOffsetX(),
                screenBounds.getCenterY() + textProperties.getOffsetY());
    }

    /**
     * Tests whether the bounding box of the points overlaps the visible minimap bounds,
     * extended on every side by a fixed margin.
     */
    static boolean overlapsMinimapBounds(List<BlockPos> points, AABB visible) {
        // With an empty list the minimums stay at MAX_VALUE and the maximums at -MAX_VALUE, so the
        // test returns false.
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (BlockPos point : points) {
            minX = Math.min(minX, point.m_123341_());
            maxX = Math.max(maxX, point.m_123341_());
            minZ = Math.min(minZ, point.m_123343_());
            maxZ = Math.max(maxZ, point.m_123343_());
        }
        // Example: points spanning x 100 to 200 against a visible x range starting at 700 still
        // overlap, because 200 >= 700 - 512 = 188.
        return maxX >= visible.f_82288_ - MINIMAP_CULL_MARGIN && minX <= visible.f_82291_ + MINIMAP_CULL_MARGIN
                && maxZ >= visible.f_82290_ - MINIMAP_CULL_MARGIN && minZ <= visible.f_82293_ + MINIMAP_CULL_MARGIN;
    }

    private static List<Point2D.Double> toScreen(@NotNull final Renderer renderer, @NotNull final MapPolygon polygon, final boolean needClockwise, final boolean hole) {
        List<Point2D.Double> points = new ArrayList<>();
        if (polygon.getPoints().isEmpty()) {
            return points;
        }
        int direction = 0;
        // Starting prev at the last point makes the sum include the closing edge from the last
        // vertex back to the first.
        BlockPos prev = polygon.getPoints().get(polygon.getPoints().size() - 1);
        for (BlockPos pos : polygon.getPoints()) {
            Point2D.Double pixel = renderer.getBlockPixelInGridExact(pos);
            // Only consecutive duplicate pixels are dropped, so two blocks that project to the
            // same pixel yield one vertex; the winding sum still uses every block point.
            if (points.isEmpty() || !points.get(points.size() - 1).equals(pixel)) {
                points.add(pixel);
            }
            if (needClockwise) {
                // A shoelace-style sum over edges. For the square (0,0),(1,0),(1,1),(0,1) the
                // terms are 0, 0, 2 and 0, giving direction 2.
                direction += (pos.m_123341_() + prev.m_123341_()) * (pos.m_123343_() - prev.m_123343_());
                prev = pos;
            }
        }
        // A ring that repeats its first point at the end is left open, because the drawing code
        // closes it.
        if (points.size() > 1 && points.get(0).equals(points.get(points.size() - 1))) {
            points.remove(points.size() - 1);
        }
        // The outer ring is reversed when the sum is negative and a hole when it is not, so holes
        // always end up wound opposite to the outer ring. The square above (direction 2) is kept
        // as an outer ring but reversed as a hole.
        if (needClockwise && ((direction < 0) != hole)) {
            Collections.reverse(points);
        }

        return points;
    }

    /**
     * Triangulates the given polygon, and returns the list of resulting triangles
     */
    public static List<MapPolygon> triangulate(@NotNull final PolygonOverlay overlay) {
        // A null holes list is treated as no holes.
        List<MapPolygon> holesList = Optional.ofNullable(overlay.getHoles()).orElse(new ArrayList<>());
        final List<BlockPos> blockPoints = Stream.concat(
                overlay.getOuterArea().getPoints().stream(),
                holesList.stream().flatMap(hole -> hole.getPoints().stream())
        ).collect(Collectors.toList());

        // Earcut takes one flat coordinate array: the outer ring first, then each hole, two values
        // per point.
        double[] points = new double[blockPoints.size() * 2];
        for (int i = 0; i < blockPoints.size(); i++) {
            points[i * 2] = blockPoints.get(i).m_123341_();
            points[i * 2 + 1] = blockPoints.get(i).m_123343_();
        }

        // Each entry is the index of the hole's first point in the flattened list. For an outer
        // ring of 4 points and holes of 3 and 5, this gives [4, 7].
        int[] holes = new int[holesList.size()];
        int holeIndex = overlay.getOuterArea().getPoints().size();
        for (int i = 0; i < holesList.size(); i++) {
            holes[i] = holeIndex;
            holeIndex += holesList.get(i).getPoints().size();
        }

        IntArrayList triangles = new IntArrayList(Earcut.earcut(points, holes, 2));

        List<MapPolygon> trianglePolys = new ArrayList<>();
        for (int i = 0; i < triangles.size(); i += 3) {
            List<BlockPos> trianglePoints = new ArrayList<>();
            // Each index triple is read in reverse, which flips the winding of every triangle that
            // earcut returns.
            trianglePoints.add(blockPoints.get(triangles.getInt(i + 2)));
            trianglePoints.add(blockPoints.get(triangles.getInt(i + 1)));
            trianglePoints.add(blockPoints.get(triangles.getInt(i)));
            trianglePolys.add(new MapPolygon(trianglePoints));
        }
        return trianglePolys;
    }

    final List<BlockPos> ensureTriangulation() {
        TriangulationCacheEntry current = triangulation;
        if (current == CLOSED_TRIANGULATION) {
            return List.of();
        }
        if (current != INVALID_TRIANGULATION) {
            return current.points;
        }
        // The revision is read before computing outside the lock, so a slow triangulation does not
        // block invalidate or close.
        long capturedRevision = triangulationRevision;
        List<BlockPos> computed = Objects.requireNonNull(computeTriangulatedPoints(), "computeTriangulatedPoints returned null");
        synchronized (this) {
            current = triangulation;
            if (current == CLOSED_TRIANGULATION) {
                return List.of();
            }
            // Another thread finished first, so its cached entry wins over this result.
            if (current != INVALID_TRIANGULATION) {
                return current.points;
            }
            // The result is cached only if no invalidation happened during the computation;
            // otherwise it is still returned for this one call but not stored.
            if (triangulationRevision == capturedRevision) {
                triangulation = new TriangulationCacheEntry(computed);
            }
            return computed;
        }
    }

    List<BlockPos> computeTriangulatedPoints() {
        List<MapPolygon> triangles = triangulate(overlay);
        // Flattens the triangles into consecutive triples, matching the grouping that
        // updatePositions and the fill list rely on.
        List<BlockPos> points = new ArrayList<>(triangles.size() * 3);
        for (MapPolygon triangle : triangles) {
            points.addAll(triangle.getPoints());
        }
        return points;
    }

    @VisibleForTesting
    int getCachedTriangulationPointCountForTest() {
        TriangulationCacheEntry current = triangulation;
        // Both sentinels report zero, so tests see only a real cached triangulation.
        return current == INVALID_TRIANGULATION || current == CLOSED_TRIANGULATION ? 0 : current.points.size();
    }

    private static final class TriangulationCacheEntry {
        private final List<BlockPos> points;

        private TriangulationCacheEntry(List<BlockPos> points) {
            this.points = points;
        }
    }
}
