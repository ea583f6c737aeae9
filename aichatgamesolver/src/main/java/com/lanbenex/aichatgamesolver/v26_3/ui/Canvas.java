/*
 * Declares the minimal drawing operations, meaning font, rectangle fill, text and a clip region
 * opened by scissor and closed by endScissor, used by theme drawing.
 */
package com.lanbenex.aichatgamesolver.v26_3.ui;

import net.minecraft.client.gui.Font;

/**
 * A narrow drawing surface the themed widgets depend on instead of Mojang's
 * {@code GuiGraphicsExtractor}.
 */
public interface Canvas {

    Font font();

    void fill(int x0, int y0, int x1, int y1, int color);

    void text(String text, int x, int y, int color);

    void scissor(int x0, int y0, int x1, int y1);

    void endScissor();
}
