// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Draws GUI fills and text onto a Java2D image (GUI pixels scaled up 2x), so a frame can be
 * saved as a PNG. It also records the text drawn, so the host can list what a widget shows.
 */
public class GuiGraphicsExtractor {
    private static final int SCALE = 2;

    private final BufferedImage image;
    private final Graphics2D g;
    private final Deque<Shape> clips = new ArrayDeque<>();
    private final Deque<List<String>> captures = new ArrayDeque<>();

    public GuiGraphicsExtractor(int width, int height) {
        image = new BufferedImage(width * SCALE, height * SCALE, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.scale(SCALE, SCALE);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (text == null) return;
        if (!captures.isEmpty()) captures.peek().add(text);
        if (shadow) {
            // The shadow is always the same dark grey here, while the game darkens the text's own
            // colour to a quarter.
            g.setColor(new Color(0x3F3F3F));
            drawChars(text, x + 1, y + 1);
        }
        g.setColor(new Color(argb, true));
        drawChars(text, x, y);
    }

    private void drawChars(String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            g.drawString(String.valueOf(text.charAt(i)), x + i * Font.CHAR_WIDTH, y + 8);
        }
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        clips.push(g.getClip() == null ? new Rectangle(0, 0, image.getWidth(), image.getHeight()) : g.getClip());
        g.clipRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void disableScissor() {
        // An unmatched call is ignored here, while the game throws when its scissor stack is
        // empty.
        if (!clips.isEmpty()) g.setClip(clips.pop());
    }

    // ---- host side ----

    /** A tooltip box by the mouse pointer, its text wrapped at 170 GUI pixels, kept on screen. */
    public void tooltip(Font font, String text, int mouseX, int mouseY) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && font.width(line + " " + word) > 170) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                line.append(line.length() > 0 ? " " : "").append(word);
            }
            lines.add(line.toString());
        }
        int w = lines.stream().mapToInt(font::width).max().orElse(0);
        int h = lines.size() * 10;
        int x = Math.max(4, Math.min(mouseX + 12, image.getWidth() / SCALE - w - 4));
        int y = Math.max(4, Math.min(mouseY - 12, image.getHeight() / SCALE - h - 4));
        fill(x - 4, y - 4, x + w + 4, y + h + 2, 0xF0100010);
        fill(x - 3, y - 3, x + w + 3, y - 2, 0x505000FF);
        for (int i = 0; i < lines.size(); i++) text(font, lines.get(i), x, y + i * 10, 0xFFFFFFFF, true);
    }

    public BufferedImage image() {
        return image;
    }

    /** Starts recording the text drawn until the matching {@link #endCapture}. */
    public void beginCapture() {
        captures.push(new ArrayList<>());
    }

    public List<String> endCapture() {
        return captures.pop();
    }
}
