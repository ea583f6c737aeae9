// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;

/**
 * The client: player, server connection, GUI, clipboard, window and the client-thread task
 * queue. What the game would show a player is printed as tagged lines on the host's output.
 */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public final Gui gui = new Gui(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Font font = new Font();
    private final Window window = new Window();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile ServerData currentServer;
    private volatile boolean running = true;

    /** Host side: the runner creates the one client before the mods start. */
    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public Window getWindow() {
        return window;
    }

    /** Runs the task on the client thread, between ticks. */
    public void execute(Runnable task) {
        // Always queued here, even from the client thread, where the game may run the task at
        // once.
        tasks.add(task);
    }

    public void stop() {
        running = false;
    }

    // ---- host side ----

    public static void emit(String line) {
        System.out.println(line);
    }

    public boolean isRunning() {
        return running;
    }

    public void setCurrentServer(ServerData server) {
        currentServer = server;
    }

    /** Runs the queued client-thread tasks. */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }
}
