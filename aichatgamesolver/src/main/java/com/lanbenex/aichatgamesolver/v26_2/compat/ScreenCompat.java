/*
 * Static helpers that open a screen through the client's GUI and check whether any screen is
 * showing.
 */
package com.lanbenex.aichatgamesolver.v26_2.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Screen-opening helpers.
 */
public final class ScreenCompat {
    private ScreenCompat() {
    }

    public static void open(Minecraft client, Screen screen) {
        client.gui.setScreen(screen);
    }

    public static boolean isScreenOpen(Minecraft client) {
        // Any non-null current screen counts as open, whatever its type.
        return client.gui.screen() != null;
    }
}
