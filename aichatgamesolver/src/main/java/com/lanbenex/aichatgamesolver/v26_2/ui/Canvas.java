package com.lanbenex.aichatgamesolver.v26_2.ui;

import net.minecraft.client.gui.Font;

/**
 * The drawing surface {@link Theme} draws into. {@link GfxCanvas} implements
 * it over vanilla's {@code GuiGraphicsExtractor}.
 */
public interface Canvas {

    Font font();

    void fill(int x1, int y1, int x2, int y2, int argb);

    void text(String s, int x, int y, int argb);

    /**
     * Clips later drawing to this rectangle until endScissor, so calls should be paired.
     */
    void scissor(int x1, int y1, int x2, int y2);

    void endScissor();
}
