package com.lanbenex.aichatgamesolver.v1_21_11.compat;

import com.lanbenex.aichatgamesolver.v1_21_11.ui.ConfigScreen;

import net.minecraft.class_437;

/** Creates the config screen for a given parent screen. */
public final class ModMenuScreens {

    private ModMenuScreens() {
    }

    public static Object create(Object parent) {
        // parent must be a class_437 or null; any other type throws ClassCastException.
        return new ConfigScreen((class_437) parent);
    }
}
