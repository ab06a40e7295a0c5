/*
 * Builds a ResourceLocation through its two-argument constructor; the class cannot be
 * instantiated.
 */
package journeymap.common.helper;

import net.minecraft.resources.ResourceLocation;

public final class JMResourceLocation {
    private JMResourceLocation() {
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }
}
