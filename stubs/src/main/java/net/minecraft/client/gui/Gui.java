// Stand-in for Minecraft's in-game HUD; only its chat is used.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent m_93076_() {
        return this.chat;
    }
}
