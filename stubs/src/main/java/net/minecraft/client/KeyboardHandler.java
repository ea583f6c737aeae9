// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client;

/** The system clipboard. */
public class KeyboardHandler {
    private volatile String clipboard = "";

    public String getClipboard() {
        // Kept in a field here, while the game reads the system clipboard.
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
        Minecraft.emit("[clipboard] " + text);
    }

    /** Host side: something outside the game puts text on the clipboard. */
    public void putFromOutside(String text) {
        clipboard = text;
    }
}
