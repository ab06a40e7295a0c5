/*
 * Lets addon button handlers add plain or toggle buttons, each with a label, an icon and a press
 * callback, to the fullscreen map's strip.
 */
package journeymap.api.v2.client.fullscreen;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

/**
 * The fullscreen map's addon button strip.
 */
public interface ThemeButtonDisplay {
    IThemeButton addThemeButton(String label, ResourceLocation icon, Consumer<IThemeButton> onPress);

    IThemeButton addThemeToggleButton(String label, ResourceLocation icon, boolean toggled, Consumer<IThemeButton> onPress);
}
