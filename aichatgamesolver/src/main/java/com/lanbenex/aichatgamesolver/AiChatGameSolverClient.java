/*
 * Starts the client side: loads config and stats, builds the pipeline that ChatIngestor feeds with
 * each chat line, adds the status HUD and registers the config key binding. At the end of every
 * client tick the HUD and then the pipeline advance, and the config screen may open. CONFIG must
 * be assigned before the chat listeners are registered, because ChatIngestor reads it for each
 * system line.
 */
package com.lanbenex.aichatgamesolver;

import com.mojang.blaze3d.platform.InputConstants;
import com.lanbenex.aichatgamesolver.chat.ChatIngestor;
import com.lanbenex.aichatgamesolver.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.config.ConfigManager;
import com.lanbenex.aichatgamesolver.config.ModConfig;
import com.lanbenex.aichatgamesolver.hud.StatusHud;
import com.lanbenex.aichatgamesolver.pipeline.ChatGamePipeline;
import com.lanbenex.aichatgamesolver.stats.StatsManager;
import com.lanbenex.aichatgamesolver.ui.ConfigScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AiChatGameSolverClient implements ClientModInitializer {
    public static final String MOD_ID = "aichatgamesolver";
    public static final Logger LOGGER = LoggerFactory.getLogger("AI ChatGame Solver");

    /**
     * Shared mutable config, assigned in onInitializeClient and read statically by ChatIngestor
     * and by the tick handler.
     */
    public static ModConfig CONFIG;

    public static final KeyMapping.Category KEY_CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "main"));
    /** Fallback binding, shown in the Minecraft Controls menu. */
    public static KeyMapping OPEN_CONFIG_KEY;

    private ChatGamePipeline pipeline;
    /** True while the custom open-key was held last tick, for press detection. */
    private boolean wasCustomOpenKeyDown;

    @Override
    public void onInitializeClient() {
        CONFIG = ConfigManager.load();
        StatsManager.load();

        pipeline = new ChatGamePipeline(Minecraft.getInstance(), CONFIG);
        ChatIngestor.register(pipeline::onChatLine);

        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath(MOD_ID, "status_hud"),
                (context, tickCounter) -> StatusHud.render(context));

        OPEN_CONFIG_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.aichatgamesolver.open_config",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_U,
                KEY_CATEGORY));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            StatusHud.tick();
            // Catching here keeps an exception in the pipeline from escaping the tick callback, so
            // the open-key check below still runs that tick.
            try {
                pipeline.tick();
            } catch (Exception e) {
                LOGGER.error("AI ChatGame Solver pipeline error (suppressed)", e);
            }
            // A configured custom key is read as raw key state and opens the menu
            // on press while no screen is open; otherwise the registered binding is used.
            if (CONFIG.customOpenKeyCode >= 0) {
                // While a screen is open the previous key state is left unchanged, so a press is
                // judged against the last state seen with no screen.
                if (!ScreenCompat.isScreenOpen(client)) {
                    boolean down = InputConstants.isKeyDown(client.getWindow(), CONFIG.customOpenKeyCode);
                    // Only an up-to-down change opens the screen; holding the key down opens it
                    // once, not on every tick.
                    if (down && !wasCustomOpenKeyDown) {
                        ScreenCompat.open(client, new ConfigScreen(null));
                    }
                    wasCustomOpenKeyDown = down;
                }
            } else {
                // Loops until consumeClick returns false, handling every press queued since the
                // last tick so none carry over.
                while (OPEN_CONFIG_KEY.consumeClick()) {
                    ScreenCompat.open(client, new ConfigScreen(null));
                }
            }
        });
    }
}
