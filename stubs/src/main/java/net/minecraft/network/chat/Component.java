// Stand-in for Minecraft's chat Component: a literal text.
package net.minecraft.network.chat;

public record Component(String text) {
    public static Component m_237113_(String text) {
        return new Component(text);
    }

    public String getString() {
        return this.text;
    }
}
