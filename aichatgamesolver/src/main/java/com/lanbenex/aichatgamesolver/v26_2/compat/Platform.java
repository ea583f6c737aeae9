package com.lanbenex.aichatgamesolver.v26_2.compat;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

/**
 * Thin wrappers around Fabric API and Minecraft client calls.
 */
public final class Platform {
    private Platform() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        return KeyMappingHelper.registerKeyMapping(mapping);
    }

    public static InputConstants.Type keyboardType() {
        return InputConstants.Type.KEYSYM;
    }

    /** Keyboard-state poll for a single key. */
    public static boolean isKeyDown(Minecraft client, int key) {
        // Reads the window's key state directly, regardless of key bindings or open screens.
        return InputConstants.isKeyDown(client.getWindow(), key);
    }

    /** Adds a message to the chat history. */
    public static void addRecentChat(Minecraft client, String message) {
        client.gui.hud.getChat().addRecentChat(message);
    }

    /** Action-bar message (HUD overlay line). */
    public static void showActionBar(Minecraft client, Component message) {
        client.gui.hud.setOverlayMessage(message, false);
    }

    /** Message into the local player's chat. */
    public static void showClientMessage(Minecraft client, Component message) {
        // Does nothing when no local player exists, for example outside a world.
        if (client.player != null) client.player.sendSystemMessage(message);
    }

    /** Best-effort system toast; returns false if it could not be shown. */
    public static boolean showToast(Minecraft client, String title, String text) {
        try {
            SystemToast.addOrUpdate(client.gui.toastManager(),
                new SystemToast.SystemToastId(8000L), Component.literal(title), Component.literal(text));
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }
}
