package com.lanbenex.aichatgamesolver.v26_2.compat;

import com.lanbenex.aichatgamesolver.v26_2.ui.ConfigScreen;

import net.minecraft.client.gui.screens.Screen;

/**
 * Creates the config screen for Mod Menu; parent and result are passed as {@code Object}.
 */
public final class ModMenuScreens {
    private ModMenuScreens() {
    }

    public static Object create(Object parent) {
        // parent must be a Screen or null; any other type throws ClassCastException.
        return new ConfigScreen((Screen) parent);
    }
}
