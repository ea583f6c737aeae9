package com.lanbenex.aichatgamesolver.v1_21_11.compat;

import net.minecraft.class_310;
import net.minecraft.class_437;

/** Thin wrappers over client screen calls. */
public final class ScreenCompat {

    private ScreenCompat() {
    }

    /** Opens a screen. Use this instead of calling {@code client.method_1507} directly. */
    public static void open(class_310 client, class_437 screen) {
        client.method_1507(screen);
    }

    /** Whether any screen is currently open. */
    public static boolean isScreenOpen(class_310 client) {
        // A non-null field_1755 means a screen is currently open.
        return client.field_1755 != null;
    }
}
