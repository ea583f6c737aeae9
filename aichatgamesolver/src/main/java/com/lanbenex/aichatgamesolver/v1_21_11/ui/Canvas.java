package com.lanbenex.aichatgamesolver.v1_21_11.ui;

import net.minecraft.class_327;

/** Abstract drawing surface used by {@link Theme}; only needs a font and basic primitives. */
public interface Canvas {
    class_327 font();

    /**
     * Rectangles are given as a position plus width and height, not as two corners. Colors are
     * packed ints.
     */
    void fill(int x, int y, int w, int h, int color);

    void text(String s, int x, int y, int color);

    void scissor(int x, int y, int w, int h);

    void endScissor();
}
