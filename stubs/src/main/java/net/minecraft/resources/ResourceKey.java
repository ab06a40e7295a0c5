// Stand-in for Minecraft's ResourceKey: equal by its name.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation name) {
    @Override
    public String toString() {
        return this.name.toString();
    }
}
