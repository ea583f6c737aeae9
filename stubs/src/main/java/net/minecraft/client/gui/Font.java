// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.gui;

/** The GUI font: here every character is 6 pixels wide. */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public int width(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH)));
    }
}
