// Stand-in for Minecraft's chat: keeps each line and logs it as the game does.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.apache.logging.log4j.LogManager;

public class ChatComponent {
    public final List<String> lines = new ArrayList<>();

    public void m_93785_(Component message) {
        this.lines.add(message.getString());
        LogManager.getLogger("Chat").info("[CHAT] {}", message.getString());
    }
}
