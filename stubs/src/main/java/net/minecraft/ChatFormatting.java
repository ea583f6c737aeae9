// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft;

/** Chat text colours. */
public enum ChatFormatting {
    DARK_GRAY, GRAY, WHITE, RED, GREEN, YELLOW
}
