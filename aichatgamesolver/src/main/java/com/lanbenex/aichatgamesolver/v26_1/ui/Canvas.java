package com.lanbenex.aichatgamesolver.v26_1.ui;

import net.minecraft.client.gui.Font;

/**
 * The small drawing surface the theme renders onto.
 */
public interface Canvas {

    Font font();

    void fill(int x, int y, int width, int height, int color);

    void text(String string, int x, int y, int color);

    /**
     * Later fill and text calls are clipped to this rectangle until endScissor() is called.
     */
    void scissor(int x, int y, int width, int height);

    void endScissor();
}
