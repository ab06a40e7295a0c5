// Stand-in for Minecraft's ResourceLocation: namespace and path.
package net.minecraft.resources;

/**
 * Unlike Minecraft, namespace and path go unvalidated.
 */
public record ResourceLocation(String namespace, String path) {
    public String m_135827_() {
        return this.namespace;
    }

    public String m_135815_() {
        return this.path;
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
