/*
 * Starts the client side of the mod: loads config, stats and answer memory, builds the chat-game
 * pipeline, feeds it chat lines, adds the status HUD and registers two keybinds. After that,
 * everything runs in one end-of-tick handler, in this order: HUD tick, updater polling, pipeline
 * tick, then the toggle and open-config keys. CONFIG is a static set once during initialisation
 * and read by that handler, so loading must come before the handler is registered.
 */
package com.lanbenex.aichatgamesolver.v26_2;

import com.mojang.blaze3d.platform.InputConstants;
import com.lanbenex.aichatgamesolver.v26_2.chat.ChatIngestor;
import com.lanbenex.aichatgamesolver.v26_2.compat.Platform;
import com.lanbenex.aichatgamesolver.v26_2.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v26_2.compat.UpdaterBridge;
import com.lanbenex.aichatgamesolver.v26_2.config.ConfigManager;
import com.lanbenex.aichatgamesolver.v26_2.config.ModConfig;
import com.lanbenex.aichatgamesolver.v26_2.hud.StatusHud;
import com.lanbenex.aichatgamesolver.v26_2.pipeline.AnswerMemory;
import com.lanbenex.aichatgamesolver.v26_2.pipeline.ChatGamePipeline;
import com.lanbenex.aichatgamesolver.v26_2.stats.StatsManager;
import com.lanbenex.aichatgamesolver.v26_2.ui.ConfigScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AiChatGameSolverClient implements ClientModInitializer {
    public static final String MOD_ID = "aichatgamesolver";
    public static final Logger LOGGER = LoggerFactory.getLogger("AI ChatGame Solver");
    public static ModConfig CONFIG;


    /** One category shared by both keybinds. */
    public static final KeyMapping.Category KEY_CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "main"));
    /**
     * Both keybinds are assigned during onInitializeClient and read each tick afterwards.
     */
    public static KeyMapping OPEN_CONFIG_KEY;
    public static KeyMapping TOGGLE_KEY;

    private ChatGamePipeline pipeline;

    /**
     * Only advances while a player exists, because the null check short-circuits first; popups are
     * polled on every 20th such tick.
     */
    private int updateTick;
    /**
     * Compared by identity, so any new connection object, including the first one after having
     * none, fires onServerJoin once.
     */
    private Object lastConnection;
    private String lastPopup;            // dedupe: title + body of the last shown popup
    /**
     * Time of the last popup shown, used with lastPopup for the five-minute repeat window.
     */
    private long lastPopupAt;

    /**
     * Key state from the previous tick, so the raw open key fires once per press rather than every
     * tick it is held.
     */
    private boolean wasCustomOpenKeyDown;

    private void updaterTick(Minecraft client) {
        Object conn = client.player == null ? null : client.getConnection();
        if (conn != null && conn != lastConnection) UpdaterBridge.call("onServerJoin");
        lastConnection = conn;
        if (client.player == null || ++updateTick % 20 != 0) return;
        String[] popup;
        // Drains every queued popup in one pass.
        while ((popup = UpdaterBridge.pollPopup()) != null) {
            String key = popup[0] + popup[1];
            long now = System.currentTimeMillis();
            // The same title and body shown again within five minutes is skipped.
            if (key.equals(lastPopup) && now - lastPopupAt < 5L * 60_000) continue;
            lastPopup = key;
            lastPopupAt = now;
            // Falls back to a grey chat line when no toast could be shown.
            if (!Platform.showToast(client, popup[0], popup[1])) {
                Platform.showClientMessage(client,
                        Component.literal("[AI ChatGame Solver] " + popup[0] + " - " + popup[1])
                                .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    @Override
    public void onInitializeClient() {
        // Config must load first: the pipeline is built from it and the tick handler reads it.
        CONFIG = ConfigManager.load();
        StatsManager.load();
        AnswerMemory.load();

        pipeline = new ChatGamePipeline(Minecraft.getInstance(), CONFIG);
        ChatIngestor.register(pipeline::onChatLine);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(MOD_ID, "status_hud"),
                (context, tickCounter) -> StatusHud.render(context));

        OPEN_CONFIG_KEY = Platform.registerKeyMapping(new KeyMapping("key.aichatgamesolver.open_config",
                Platform.keyboardType(), GLFW.GLFW_KEY_U, KEY_CATEGORY));
        // Toggle key starts unbound; the open-config key defaults to U.
        TOGGLE_KEY = Platform.registerKeyMapping(new KeyMapping("key.aichatgamesolver.toggle",
                Platform.keyboardType(), InputConstants.UNKNOWN.getValue(), KEY_CATEGORY));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            StatusHud.tick();
            updaterTick(client);
            // Pipeline failures are logged and swallowed so the key handling below still runs that
            // tick.
            try {
                pipeline.tick();
            } catch (Exception e) {
                LOGGER.error("AI ChatGame Solver pipeline error (suppressed)", e);
            }

            // Each queued press flips and saves, so two presses in one tick cancel out.
            while (TOGGLE_KEY.consumeClick()) {
                CONFIG.masterEnabled = !CONFIG.masterEnabled;
                ConfigManager.save(CONFIG);
                Platform.showActionBar(client,
                        Component.literal("AI ChatGame Solver: " + (CONFIG.masterEnabled ? "on" : "off")));
            }
            // Open-config key: either the bound KeyMapping, or — when one is set — a raw keycode
            // polled directly (on press edge). The raw key is skipped while any screen is open.
            if (CONFIG.customOpenKeyCode >= 0) {
                if (!ScreenCompat.isScreenOpen(client)) {
                    boolean down = Platform.isKeyDown(client, CONFIG.customOpenKeyCode);
                    if (down && !wasCustomOpenKeyDown) ScreenCompat.open(client, new ConfigScreen(null));
                    wasCustomOpenKeyDown = down;
                }
            } else {
                // Drains all queued presses; several in one tick each open a fresh screen.
                while (OPEN_CONFIG_KEY.consumeClick()) {
                    ScreenCompat.open(client, new ConfigScreen(null));
                }
            }
        });
    }

}
