// Stand-in for Minecraft's client: the player, chat, resources, textures and the client thread's task queue.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public Gui f_91065_ = new Gui();
    private final ResourceManager resourceManager = new ResourceManager();
    private final TextureManager textureManager = new TextureManager();
    private final Thread clientThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public ResourceManager m_91098_() {
        return this.resourceManager;
    }

    public TextureManager m_91097_() {
        return this.textureManager;
    }

    public boolean m_18695_() {
        return Thread.currentThread() == this.clientThread;
    }

    public void m_18689_(Runnable task) {
        this.tasks.add(task);
    }

    /** Runs the queued tasks, as each game tick does. */
    public void m_18699_() {
        Runnable task;
        while ((task = this.tasks.poll()) != null) {
            task.run();
        }
    }
}
