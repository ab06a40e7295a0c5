/*
 * Holds what ClientAPI needs to pick an overlay for a map, namely its dimension and the maps it is
 * active on, plus the text and mouse listener shown with it. Setters that change what is drawn
 * raise a volatile flag. The draw step checks that flag before drawing, rebuilds its derived state
 * from the overlay, and then clears it.
 */
package journeymap.api.v2.client.display;

import journeymap.api.v2.client.model.TextProperties;
import journeymap.api.v2.common.Context;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * What every overlay has. A change through a setter asks the maps to draw it again.
 */
public abstract class Overlay {
    private final String modId;
    /**
     * This is the dimension until setDimension is called. ClientAPI draws the overlay only where
     * this equals the map's dimension, and a null here matches no map.
     */
    private ResourceKey<Level> dimension = Level.f_46428_;
    private String label;
    private String title;
    private final TextProperties textProperties = new TextProperties();
    /**
     * The default is all maps. The array is kept as given, so ClientAPI tests membership against
     * whatever the caller's array holds at draw time.
     */
    private Context.UI[] activeUIs = Context.UI.values();
    private IOverlayListener overlayListener;
    /**
     * Starts true so the first visibility check builds the draw step's derived state. It is
     * volatile so a write on one thread is seen by another thread reading it.
     */
    private volatile boolean needsRerender = true;

    protected Overlay(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return this.modId;
    }

    public ResourceKey<Level> getDimension() {
        return this.dimension;
    }

    public void setDimension(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        this.flagForRerender();
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
        this.flagForRerender();
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
        this.flagForRerender();
    }

    /**
     * The object is shared and changed in place, and changes made through it do not raise the
     * rerender flag.
     */
    public TextProperties getTextProperties() {
        return this.textProperties;
    }

    public Context.UI[] getActiveUIs() {
        return this.activeUIs;
    }

    public void setActiveUIs(Context.UI[] activeUIs) {
        this.activeUIs = activeUIs;
        this.flagForRerender();
    }

    public IOverlayListener getOverlayListener() {
        return this.overlayListener;
    }

    /**
     * Unlike the other setters, this one does not raise the rerender flag.
     */
    public void setOverlayListener(IOverlayListener overlayListener) {
        this.overlayListener = overlayListener;
    }

    public boolean getNeedsRerender() {
        return this.needsRerender;
    }

    public void clearFlagForRerender() {
        this.needsRerender = false;
    }

    protected void flagForRerender() {
        this.needsRerender = true;
    }
}
