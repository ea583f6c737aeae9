/*
 * Client entry point: loads config, stats and answer memory, builds the ChatGamePipeline, feeds it
 * chat lines from ChatIngestor, adds the status HUD and registers two key mappings. The rest
 * happens in one end-of-tick handler, in a fixed order: HUD tick, updater-bridge join and popup
 * handling, a guarded pipeline tick, the toggle key, then opening the config screen. The handler
 * keeps its state in captured one-element arrays and in wasCustomOpenKeyDown. CONFIG is a shared
 * static that the toggle changes and saves.
 */
package com.lanbenex.aichatgamesolver.v26_1;

import com.mojang.blaze3d.platform.InputConstants;
import com.lanbenex.aichatgamesolver.v26_1.chat.ChatIngestor;
import com.lanbenex.aichatgamesolver.v26_1.compat.Platform;
import com.lanbenex.aichatgamesolver.v26_1.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v26_1.compat.UpdaterBridge;
import com.lanbenex.aichatgamesolver.v26_1.config.ConfigManager;
import com.lanbenex.aichatgamesolver.v26_1.config.ModConfig;
import com.lanbenex.aichatgamesolver.v26_1.hud.StatusHud;
import com.lanbenex.aichatgamesolver.v26_1.pipeline.AnswerMemory;
import com.lanbenex.aichatgamesolver.v26_1.pipeline.ChatGamePipeline;
import com.lanbenex.aichatgamesolver.v26_1.stats.StatsManager;
import com.lanbenex.aichatgamesolver.v26_1.ui.ConfigScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AiChatGameSolverClient implements ClientModInitializer {

    public static final String MOD_ID = "aichatgamesolver";
    public static final Logger LOGGER = LoggerFactory.getLogger("AI ChatGame Solver");

    /**
     * Null until onInitializeClient runs; after that the toggle key changes this same object in
     * place.
     */
    public static ModConfig CONFIG;

    /** Single mod category in Controls. */
    public static final KeyMapping.Category KEY_CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "main"));

    public static KeyMapping OPEN_CONFIG_KEY;
    public static KeyMapping TOGGLE_KEY;

    private ChatGamePipeline pipeline;

    @Override
    public void onInitializeClient() {
        // Config is loaded first because the pipeline built below is handed CONFIG.
        CONFIG = ConfigManager.load();
        StatsManager.load();
        AnswerMemory.load();

        // Updater-bridge state: tick counter for the 20-tick popup poll and the last seen connection.
        final int[] updateTick = {0};
        final Object[] lastConnection = {null};
        // Suppress the same popup when it repeats within five minutes.
        final String[] lastPopup = {""};
        final long[] lastPopupAt = {0};

        pipeline = new ChatGamePipeline(Minecraft.getInstance(), CONFIG);

        ChatIngestor.register(pipeline::onChatLine);

        // Status HUD overlay.
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath(MOD_ID, "status_hud"),
                (context, tickCounter) -> StatusHud.render(context));

        OPEN_CONFIG_KEY = Platform.registerKeyMapping(new KeyMapping(
                "key.aichatgamesolver.open_config",
                Platform.keyboardType(),
                85, // U
                KEY_CATEGORY));
        TOGGLE_KEY = Platform.registerKeyMapping(new KeyMapping(
                "key.aichatgamesolver.toggle",
                Platform.keyboardType(),
                InputConstants.UNKNOWN.getValue(),
                KEY_CATEGORY));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            StatusHud.tick();
            // Updater-bridge: onServerJoin on connection change + 20-tick popup poll via UpdaterBridge + Platform.showToast.
            {
                // The connection counts as null while there is no player, so leaving and rejoining
                // gives a new reference and calls onServerJoin again; the check is by identity.
                Object conn = client.player == null ? null : client.getConnection();
                if (conn != null && conn != lastConnection[0]) UpdaterBridge.call("onServerJoin");
                lastConnection[0] = conn;
                // The counter only advances while a player exists, and every 20th such tick drains
                // all popups queued in UpdaterBridge.
                if (client.player != null && ++updateTick[0] % 20 == 0) {
                    String[] popup;
                    while ((popup = UpdaterBridge.pollPopup()) != null) {
                        String key = popup[0] + popup[1];
                        long now = System.currentTimeMillis();
                        // The duplicate key is title plus message, and only the most recent popup
                        // is remembered: a repeat within 300000 ms is skipped, while a different
                        // popup in between lets it show again.
                        if (key.equals(lastPopup[0]) && now - lastPopupAt[0] < 5 * 60_000L) continue;
                        lastPopup[0] = key;
                        lastPopupAt[0] = now;
                        // When showToast returns false, the popup goes to chat as a gray line
                        // instead.
                        if (!Platform.showToast(client, popup[0], popup[1])) {
                            Platform.showClientMessage(client, Component.literal(
                                    "[AI ChatGame Solver] " + popup[0] + " - " + popup[1]).withStyle(ChatFormatting.GRAY));
                        }
                    }
                }
            }
            // Catching here keeps one pipeline failure from skipping the key handling below; every
            // failure is logged.
            try {
                pipeline.tick();
            } catch (Exception e) {
                LOGGER.error("AI ChatGame Solver pipeline error (suppressed)", e);
            }

            // Draining every queued press flips the flag once per press and saves each time, so
            // two presses in one tick leave it unchanged.
            while (TOGGLE_KEY.consumeClick()) {
                CONFIG.masterEnabled = !CONFIG.masterEnabled;
                ConfigManager.save(CONFIG);
                Platform.showActionBar(client, Component.literal(
                        "AI ChatGame Solver: " + (CONFIG.masterEnabled ? "on" : "off")));
            }

            // Open the config on press of the chosen key (one-shot per physical press).
            if (CONFIG.customOpenKeyCode >= 0) {
                // The custom key is read from raw key state rather than OPEN_CONFIG_KEY, and the
                // edge check opens the screen once per press. The state is not updated while a
                // screen is open, so a key still held when the screen closes does not reopen it.
                if (!ScreenCompat.isScreenOpen(client)) {
                    boolean down = Platform.isKeyDown(client, CONFIG.customOpenKeyCode);
                    if (down && !wasCustomOpenKeyDown) {
                        ScreenCompat.open(client, new ConfigScreen(null));
                    }
                    wasCustomOpenKeyDown = down;
                }
            } else {
                // Without a custom key, every queued click on the mapping opens a new ConfigScreen
                // with no parent.
                while (OPEN_CONFIG_KEY.consumeClick()) {
                    ScreenCompat.open(client, new ConfigScreen(null));
                }
            }
        });
    }

    /** Edge detector for a custom (non-keybinding) open key. */
    private boolean wasCustomOpenKeyDown = false;
}
