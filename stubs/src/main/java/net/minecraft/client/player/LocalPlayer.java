// Stand-in for Minecraft's LocalPlayer: a position in a level, and chat messages.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class LocalPlayer {
    private final Level level;
    private double x;
    private double y;
    private double z;

    public LocalPlayer(Level level, double x, double y, double z) {
        this.level = level;
        this.m_6034_(x, y, z);
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(this.x), (int) Math.floor(this.y), (int) Math.floor(this.z));
    }

    public double m_20185_() {
        return this.x;
    }

    public double m_20189_() {
        return this.z;
    }

    public Level m_9236_() {
        return this.level;
    }

    /**
     * actionBar is ignored and every message goes to chat, unlike Minecraft, which shows
     * action-bar messages above the hotbar.
     */
    public void m_5661_(Component message, boolean actionBar) {
        Minecraft.m_91087_().f_91065_.m_93076_().m_93785_(message);
    }
}
