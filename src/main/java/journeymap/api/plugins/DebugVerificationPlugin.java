package journeymap.api.plugins;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import journeymap.api.common.PluginHelper;
import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.display.IOverlayListener;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.event.FullscreenDisplayEvent;
import journeymap.api.v2.client.fullscreen.IThemeButton;
import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.api.v2.client.fullscreen.ThemeButtonDisplay;
import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.model.TextProperties;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.Context;
import journeymap.api.v2.common.JourneyMapPlugin;
import journeymap.api.v2.common.event.FullscreenEventRegistry;
import journeymap.api.v2.common.waypoint.Waypoint;
import journeymap.api.v2.common.waypoint.WaypointFactory;
import journeymap.common.Journeymap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * DEV-ONLY manual-verification harness. Adds one button per check to the fullscreen map's addon button strip;
 * each button sets up a scenario, logs what it did, and tells the user which symptom means the bug is present.
 *
 * <p>
 * It initializes only when {@link PluginHelper#isDevPluginEnabled()} returns true.
 */
@JourneyMapPlugin(apiVersion = "2.0.0")
public class DebugVerificationPlugin implements IClientPlugin, IDevOnlyPlugin {
    /** The mod id used for this plugin and every overlay and waypoint it creates. */
    public static final String MOD_ID = "journeymap_debug";
    private static final ResourceLocation BUTTON_ICON = new ResourceLocation("journeymap", "ui/img/ico/day.png");

    /**
     * This is null unless initialize ran with the dev plugin enabled.
     */
    private IClientAPI api;

    // --- Bug #1: double-click ---
    private int doubleClickCount;

    // --- Bug #2: stale hover listener after marker removal ---
    private MarkerOverlay staleHoverMarker;

    // --- Bug #3: hover title missing when zoomed out ---
    private MarkerOverlay zoomMarker;

    // --- Bug #4: atlas-cropped image icon ---
    private MarkerOverlay atlasMarker;

    // --- Bug #5: mutated instance keeps showing old icon/label ---
    private MarkerOverlay cacheMarker;
    /**
     * This starts at 1 when the marker is installed and goes up by one per later click. Its parity
     * picks the colour.
     */
    private int cacheVersion;

    // --- Bug #6: flicker when replacing an overlay ---
    private MarkerOverlay flickerMarker;
    private int flickerToggle;

    // --- Bug #7: minimap label spilling past the round mask ---
    private MarkerOverlay labelClipMarker;

    // --- Bug #9: deleted waypoint row stays until the manager is reopened ---
    private int waypointCount;

    // --- Bug #C: marker drift against the block grid on the minimap ---
    private final List<MarkerOverlay> driftMarkers = new ArrayList<>();
    private int driftWaypointCount;

    @Override
    public String getModId() {
        return MOD_ID;
    }

    @Override
    public void initialize(IClientAPI clientApi) {
        // When the dev plugin is disabled, api stays null and nothing is subscribed. None of the
        // button handlers can then run.
        if (!PluginHelper.isDevPluginEnabled()) {
            return;
        }
        // The button handlers all use api, so it is assigned before the subscription that can
        // invoke them.
        this.api = clientApi;
        FullscreenEventRegistry.ADDON_BUTTON_DISPLAY_EVENT.subscribe(MOD_ID, this::onAddonButtons);
        Journeymap.getLogger().info("[JMDebug] Dev-only verification plugin active. Open the fullscreen map for the debug buttons.");
    }

    /**
     * All scenario state lives in this plugin's fields, not in the buttons. It therefore carries
     * over however many times this handler runs.
     */
    private void onAddonButtons(FullscreenDisplayEvent.AddonButtonDisplayEvent event) {
        final ThemeButtonDisplay display = event.getThemeButtonDisplay();

        display.addThemeToggleButton("JMDbg #1 double-click", BUTTON_ICON, false,
                b -> this.bug1DoubleClick(b));
        display.addThemeButton("JMDbg #2 stale-hover", BUTTON_ICON,
                b -> this.bug2StaleHover(b));
        display.addThemeButton("JMDbg #3 zoom-tooltip", BUTTON_ICON,
                b -> this.bug3ZoomTooltip(b));
        display.addThemeButton("JMDbg #4 atlas-image", BUTTON_ICON,
                b -> this.bug4AtlasImage(b));
        display.addThemeButton("JMDbg #5 stale-cache", BUTTON_ICON,
                b -> this.bug5StaleCache(b));
        display.addThemeButton("JMDbg #6 flicker", BUTTON_ICON,
                b -> this.bug6Flicker(b));
        display.addThemeButton("JMDbg #7 label-clip", BUTTON_ICON,
                b -> this.bug7LabelClip(b));
        display.addThemeButton("JMDbg #C grid-drift", BUTTON_ICON,
                b -> this.bugCGridDrift(b));
        display.addThemeButton("JMDbg #9 wp-delete", BUTTON_ICON,
                b -> this.bug9WaypointDelete(b));
    }

    // ------------------------------------------------------------------
    // Bug #1: one click should fire the action once
    // ------------------------------------------------------------------
    private void bug1DoubleClick(IThemeButton button) {
        // The count is never reset. It accumulates across all clicks since the plugin was created.
        this.doubleClickCount++;
        msg("#1 action fired; total=" + this.doubleClickCount + " (one click => +1 when fixed, +2 while bug present).");
    }

    // ------------------------------------------------------------------
    // Bug #2: listener of a removed marker keeps firing
    // ------------------------------------------------------------------
    private void bug2StaleHover(IThemeButton button) {
        // This button toggles. A click while a marker exists only removes it. The next click
        // installs a fresh marker with a fresh listener.
        if (this.staleHoverMarker != null) {
            this.api.remove(this.staleHoverMarker);
            // The field is cleared so the next click goes down the install path and does not
            // remove the marker twice.
            this.staleHoverMarker = null;
            msg("#2 marker REMOVED. Now hover/click its old spot. Any '#2 listener' log = bug present (fixed = silence).");
            return;
        }
        final BlockPos pos = this.playerPos();
        // playerPos() has already told the user why, so this returns silently.
        if (pos == null) return;
        final IOverlayListener listener = new IOverlayListener() {
            @Override
            public void onMouseMove(UIState uiState, Point2D.Double p, BlockPos b) {
                Journeymap.getLogger().info("[JMDebug] #2 listener onMouseMove (should stop after removal)");
            }

            @Override
            public boolean onMouseClick(UIState uiState, Point2D.Double p, BlockPos b, int button, boolean doubleClick) {
                msg("#2 listener onMouseClick fired - if this happens AFTER you removed the marker, bug is present.");
                return true;
            }

            @Override
            public void onOverlayMenuPopup(UIState uiState, Point2D.Double p, BlockPos b, ModPopupMenu menu) {
                msg("#2 listener onOverlayMenuPopup fired - post-removal = bug present.");
            }
        };
        final MarkerOverlay marker = new MarkerOverlay(MOD_ID, pos, markerIcon(0x33AAFF));
        marker.setDimension(this.dimension());
        marker.setLabel("#2 hover me");
        marker.setTitle("#2 hover me");
        marker.setOverlayListener(listener);
        this.show(marker);
        this.staleHoverMarker = marker;
        msg("#2 marker shown at your position with a listener. Hover it to confirm it logs, then click #2 again to remove.");
    }

    // ------------------------------------------------------------------
    // Bug #3: hover title should show at any zoom
    // ------------------------------------------------------------------
    private void bug3ZoomTooltip(IThemeButton button) {
        final BlockPos pos = this.playerPos();
        if (pos == null) return;
        // Any earlier #3 marker is removed first, so repeated clicks leave only one on the map.
        if (this.zoomMarker != null) {
            this.api.remove(this.zoomMarker);
        }
        final MarkerOverlay marker = new MarkerOverlay(MOD_ID, pos, markerIcon(0xFFCC33));
        marker.setDimension(this.dimension());
        marker.setLabel("#3 label (zoomed-in only)");
        marker.setTitle("#3 hover title (should show at ANY zoom)");
        // A high minimum zoom limits the label to zoomed-in views; the hover title should not be affected.
        marker.getTextProperties().setMinZoom(1 << 14);
        this.show(marker);
        this.zoomMarker = marker;
        msg("#3 marker shown. Zoom OUT and hover the icon: the hover title should appear. No tooltip when zoomed out = bug present.");
    }

    // ------------------------------------------------------------------
    // Bug #4: icon cropped from a texture atlas
    // ------------------------------------------------------------------
    private void bug4AtlasImage(IThemeButton button) {
        final BlockPos pos = this.playerPos();
        if (pos == null) return;
        if (this.atlasMarker != null) {
            this.api.remove(this.atlasMarker);
        }
        // A 64x64 crop from the top-left of the block texture atlas.
        final MapImage atlasIcon = new MapImage(TextureAtlas.f_118259_, 0, 0, 64, 64, 0xFFFFFF, 1f);
        atlasIcon.centerAnchors();
        final MarkerOverlay marker = new MarkerOverlay(MOD_ID, pos, atlasIcon);
        marker.setDimension(this.dimension());
        marker.setLabel("#4 atlas image");
        this.show(marker);
        this.atlasMarker = marker;
        msg("#4 marker shown at your position (a 64x64 crop of the block atlas). Missing/blank icon = bug present.");
    }

    // ------------------------------------------------------------------
    // Bug #5: re-showing a mutated instance keeps the old icon/label
    // ------------------------------------------------------------------
    private void bug5StaleCache(IThemeButton button) {
        // cacheMarker is never reset to null. After the first install, every click mutates and
        // re-shows that same instance.
        if (this.cacheMarker == null) {
            // Install once.
            final BlockPos pos = this.playerPos();
            if (pos == null) return;
            this.cacheVersion = 1;
            this.cacheMarker = new MarkerOverlay(MOD_ID, pos, markerIcon(0xFF3333));
            this.cacheMarker.setDimension(this.dimension());
            this.cacheMarker.setLabel("#5 v1 (red)");
            this.show(this.cacheMarker);
            msg("#5 marker shown as v1 (red). Click #5 again to mutate the SAME instance to v2 (green) and re-show.");
            return;
        }
        // Mutate the SAME instance's icon and label, then re-show.
        this.cacheVersion++;
        // Parity picks the colour: odd versions are red and even versions are green. So v1 is red,
        // v2 green, v3 red, and so on.
        final int color = (this.cacheVersion % 2 == 0) ? 0x33FF33 : 0xFF3333;
        final String name = (this.cacheVersion % 2 == 0) ? "green" : "red";
        this.cacheMarker.setIcon(markerIcon(color));
        this.cacheMarker.setLabel("#5 v" + this.cacheVersion + " (" + name + ")");
        // The same instance is passed to show() again, not a new MarkerOverlay. Reusing the
        // instance is what this scenario exercises.
        this.show(this.cacheMarker);
        msg("#5 mutated same instance to v" + this.cacheVersion + " (" + name + ") + re-show. Still showing the old icon/label = bug present.");
    }

    // ------------------------------------------------------------------
    // Bug #6: flicker while swapping one overlay for another
    // ------------------------------------------------------------------
    private void bug6Flicker(IThemeButton button) {
        final BlockPos pos = this.playerPos();
        if (pos == null) return;
        this.flickerToggle++;
        // Alternate the colour each click so the swap is visible.
        final int color = (this.flickerToggle % 2 == 0) ? 0xAA33FF : 0xFF33AA;
        final MarkerOverlay next = new MarkerOverlay(MOD_ID, pos, markerIcon(color));
        next.setDimension(this.dimension());
        next.setLabel("#6 replace " + this.flickerToggle);
        // The new overlay is shown before the old one is removed, so at no point are both absent.
        // Swapping these two steps would itself create a gap.
        this.show(next);
        // Show the new overlay first, then remove the old one.
        if (this.flickerMarker != null) {
            this.api.remove(this.flickerMarker);
        }
        this.flickerMarker = next;
        msg("#6 replaced overlay (shown new, then removed old). Watch for a 1-frame gap/flicker during the swap = bug present.");
    }

    // ------------------------------------------------------------------
    // Bug #7: long minimap label spilling past the round mask
    // ------------------------------------------------------------------
    private void bug7LabelClip(IThemeButton button) {
        final BlockPos pos = this.playerPos();
        if (pos == null) return;
        if (this.labelClipMarker != null) {
            this.api.remove(this.labelClipMarker);
        }
        // A long, unsplittable label at the current position, shown on the minimap and the fullscreen map.
        final MarkerOverlay marker = new MarkerOverlay(MOD_ID, pos, markerIcon(0x66FF66));
        marker.setDimension(this.dimension());
        marker.setLabel("#7 LOOOONG-LABEL-OVERFLOW-TEST");
        // This limits the marker to the minimap and fullscreen views.
        marker.setActiveUIs(new Context.UI[] {Context.UI.Minimap, Context.UI.Fullscreen});
        this.show(marker);
        this.labelClipMarker = marker;
        msg("#7 marker shown on the minimap with a long label. Move so it sits near the round minimap edge: label spilling past the mask = bug present.");
    }

    // ------------------------------------------------------------------
    // Bug #9: deleting a waypoint leaves the row until reopened
    // ------------------------------------------------------------------
    private void bug9WaypointDelete(IThemeButton button) {
        final BlockPos pos = this.playerPos();
        if (pos == null) return;
        // The counter increments before the name is built, so waypoint names start at 1 and stay
        // distinct within a session.
        this.waypointCount++;
        final String name = "JMDebug WP " + this.waypointCount;
        // Create a waypoint in the current dimension; the user then deletes it in the Waypoint Manager.
        final Waypoint wp = WaypointFactory.createWaypoint(MOD_ID, pos, name, this.dimension(), false);
        this.api.addWaypoint(MOD_ID, wp);
        msg("#9 created waypoint '" + name + "'. Open the Waypoint Manager (N), delete+confirm it, and check if the row vanishes WITHOUT reopening. Row remains = bug present.");
    }

    // ------------------------------------------------------------------
    // Bug #C: markers drifting off their block cells on the minimap
    // ------------------------------------------------------------------
    private void bugCGridDrift(IThemeButton button) {
        final BlockPos origin = this.playerPos();
        if (origin == null) return;

        // Tear down the previous grid.
        for (MarkerOverlay old : this.driftMarkers) {
            this.api.remove(old);
        }
        this.driftMarkers.clear();

        // Crosshair markers out from the player's position every `step` blocks: red along +X (including the
        // origin), green along +Z.
        final int step = 2;
        // The offsets are 0, 2, 4, 6 and 8. That gives 5 red markers and 4 green ones, so the
        // message reports 9 markers.
        for (int i = 0; i <= 4; i++) {
            final int off = i * step;
            // +X arm (red), including the origin block at i == 0.
            addDriftMarker(origin.m_123341_() + off, origin.m_123342_(), origin.m_123343_(), 0xFF3333);
            if (off != 0) {
                // +Z arm (green). Skip off == 0 so the origin block (already marked red) isn't marked twice.
                addDriftMarker(origin.m_123341_(), origin.m_123342_(), origin.m_123343_() + off, 0x33FF33);
            }
        }

        // A reference waypoint at the origin.
        this.driftWaypointCount++;
        // The reference waypoint sits on the exact origin block, so the red and green arms can be
        // judged against it.
        final Waypoint ref = WaypointFactory.createWaypoint(MOD_ID, origin, "JMDbg C ref " + this.driftWaypointCount, this.dimension(), false);
        this.api.addWaypoint(MOD_ID, ref);

        msg("#C placed " + this.driftMarkers.size() + " crosshair markers (red=+X, green=+Z, every " + step
                + " blocks) on the minimap + a reference waypoint at center. Open the minimap, zoom to MAX: each"
                + " white pinpoint should sit dead-center in its block cell and stay collinear/evenly spaced"
                + " with the grid. Off-center that GROWS with distance = scale drift; constant off-center = halfBlock truncation.");
    }

    /**
     * arm is an RGB colour in 0xRRGGBB form, passed on to crosshairIcon.
     */
    private void addDriftMarker(int x, int y, int z, int arm) {
        // A centred crosshair in the arm's colour, shown on the minimap and the fullscreen map.
        final MarkerOverlay marker = new MarkerOverlay(MOD_ID, new BlockPos(x, y, z), crosshairIcon(arm));
        marker.setDimension(this.dimension());
        marker.setActiveUIs(new Context.UI[] {Context.UI.Minimap, Context.UI.Fullscreen});
        // The label is empty so only the crosshair draws on the map. The title still gives the
        // block's x,z on hover.
        marker.setLabel("");
        marker.setTitle("C " + x + "," + z);
        this.show(marker);
        this.driftMarkers.add(marker);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------
    private void show(MarkerOverlay markerOverlay) {
        try {
            // Failures are caught here so they show up in the log and chat instead of escaping the
            // button callback. The marker's field is still assigned by the caller afterwards.
            this.api.show(markerOverlay);
        } catch (Exception e) {
            Journeymap.getLogger().warn("[JMDebug] show() failed: {}", e.getMessage(), e);
            msg("show() failed: " + e.getMessage());
        }
    }

    private BlockPos playerPos() {
        // There is no local player before a world is joined. Every scenario that places something
        // depends on this returning null in that case.
        final LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) {
            msg("No player in world - join a world first.");
            return null;
        }
        return p.m_20183_();
    }

    private ResourceKey<Level> dimension() {
        final LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Without a player this falls back to Level.f_46428_, so markers always get a non-null
        // dimension.
        return p == null ? Level.f_46428_ : p.m_9236_().m_46472_();
    }

    /** A 16x16 square of the given RGB with a black border, built from raw pixels. */
    private MapImage markerIcon(int rgb) {
        MapImage img = new MapImage(solid(rgb));
        img.centerAnchors();
        return img;
    }

    /**
     * A 15x15 "+" crosshair in the given RGB on a fully transparent background, with a white centre pixel,
     * anchored at its centre.
     */
    private MapImage crosshairIcon(int rgb) {
        // An odd size gives a single true centre pixel: 15 / 2 = 7, with seven pixels on each
        // side. An even size would put the centre between pixels.
        final int size = 15;
        final int mid = size / 2;
        final int col = toAbgr(rgb);
        NativeImage img = new NativeImage(size, size, false);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean inArm = (x == mid) || (y == mid);
                // Pixels off the arms are written as 0, which is fully transparent. The arms are
                // the whole of row 7 and column 7.
                img.m_84988_(x, y, inArm ? col : 0);
            }
        }
        // Small white pinpoint hub so the centre is visible at any scale.
        img.m_84988_(mid, mid, 0xFFFFFFFF);
        MapImage result = new MapImage(img);
        result.centerAnchors();
        return result;
    }

    private NativeImage solid(int rgb) {
        final int size = 16;
        final int fill = toAbgr(rgb);
        final int border = 0xFF000000;
        NativeImage img = new NativeImage(size, size, false);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // The border is one pixel wide, leaving a 14x14 fill area inside the 16x16 image.
                boolean edge = (x == 0) || (y == 0) || (x == size - 1) || (y == size - 1);
                img.m_84988_(x, y, edge ? border : fill);
            }
        }
        return img;
    }

    /** NativeImage packs pixels as 0xAABBGGRR. */
    private static int toAbgr(int rgb) {
        // Only the low 24 bits of rgb are read. Callers pass plain 0xRRGGBB values.
        final int r = (rgb >> 16) & 0xFF;
        final int g = (rgb >> 8) & 0xFF;
        final int b = rgb & 0xFF;
        // Alpha is forced to 0xFF and red and blue swap places, so 0x33AAFF (r=0x33, g=0xAA,
        // b=0xFF) becomes 0xFFFFAA33. Any high byte in the input is ignored.
        return 0xFF000000 | (b << 16) | (g << 8) | r;
    }

    /** Logs the text and echoes it to the player's chat, if a player is present. */
    private void msg(String text) {
        Journeymap.getLogger().info("[JMDebug] {}", text);
        final LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Without a player, the text is only logged.
        if (p != null) {
            p.m_5661_(Component.m_237113_("[JMDebug] " + text), false);
        }
    }
}
