// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.input;

/** A key press: GLFW key code and modifier bits. */
public record KeyEvent(int key, int modifiers) {
    public boolean hasControlDown() {
        return (modifiers & 2) != 0;
    }
}
