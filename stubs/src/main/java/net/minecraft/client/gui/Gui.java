// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

/** The client GUI: the open screen, the HUD and the toasts. */
public class Gui {
    public final Hud hud = new Hud();
    private final ToastManager toasts = new ToastManager();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Opens the screen (laid out for the window), or closes the open one when null. */
    public void setScreen(Screen next) {
        // Null simply closes here, where the game may open the title or death screen instead.
        Screen previous = screen;
        screen = next;
        if (next != null) {
            next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
            Minecraft.emit("[screen] " + next.getTitle().getString());
            if (next instanceof ChatScreen chat) Minecraft.emit("[chatbox] " + chat.initialText());
        } else if (previous != null) {
            Minecraft.emit("[screen] closed");
        }
    }

    public ToastManager toastManager() {
        return toasts;
    }
}
