package com.lanbenex.aichatgamesolver.v1_21_11.compat;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_370;

/**
 * Wrappers around the Minecraft calls the mod uses, kept in one place.
 */
public final class Platform {

    private Platform() {
    }

    /** Registers a key mapping with Fabric. */
    public static class_304 registerKeyMapping(class_304 mapping) {
        return KeyBindingHelper.registerKeyBinding(mapping);
    }

    /** Input type for keyboard keys. */
    public static class_3675.class_307 keyboardType() {
        return class_3675.class_307.field_1668;
    }

    /** Whether the physical key behind {@code key} is currently held. */
    public static boolean isKeyDown(class_310 client, int key) {
        return class_3675.method_15987(client.method_22683(), key);
    }

    /** Adds a line to the client's recent-chat history. */
    public static void addRecentChat(class_310 client, String message) {
        client.field_1705.method_1743().method_1803(message);
    }

    /** Shows an action-bar message. */
    public static void showActionBar(class_310 client, class_2561 message) {
        client.field_1705.method_1758(message, false);
    }

    /** Prints a local (player-only) message in the client chat box. */
    public static void showClientMessage(class_310 client, class_2561 message) {
        // Does nothing when field_1724 is null.
        if (client.field_1724 != null) client.field_1724.method_7353(message, false);
    }

    /**
     * Shows a system-toast notification. Returns {@code false} if toasts are unavailable so the
     * caller can fall back.
     */
    public static boolean showToast(class_310 client, String title, String text) {
        try {
            class_370.method_1990(client.method_1566(), new class_370.class_9037(8000L),
                    class_2561.method_43470(title), class_2561.method_43470(text));
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

}
