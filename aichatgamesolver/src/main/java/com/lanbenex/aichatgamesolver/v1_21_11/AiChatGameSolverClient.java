/*
 * Starts this build's client side: it loads config, stats and answer memory, builds a
 * ChatGamePipeline fed by ChatIngestor, adds the status HUD and registers two key mappings. One
 * end-of-tick callback then drives everything in a fixed order: StatusHud.tick, the update-checker
 * bridge, pipeline.tick, the toggle key, then the open-config key. The static CONFIG and key
 * fields stay null until onInitializeClient has run.
 */
package com.lanbenex.aichatgamesolver.v1_21_11;

import com.lanbenex.aichatgamesolver.v1_21_11.chat.ChatIngestor;
import com.lanbenex.aichatgamesolver.v1_21_11.compat.Platform;
import com.lanbenex.aichatgamesolver.v1_21_11.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v1_21_11.compat.UpdaterBridge;
import com.lanbenex.aichatgamesolver.v1_21_11.config.ConfigManager;
import com.lanbenex.aichatgamesolver.v1_21_11.config.ModConfig;
import com.lanbenex.aichatgamesolver.v1_21_11.hud.StatusHud;
import com.lanbenex.aichatgamesolver.v1_21_11.pipeline.AnswerMemory;
import com.lanbenex.aichatgamesolver.v1_21_11.pipeline.ChatGamePipeline;
import com.lanbenex.aichatgamesolver.v1_21_11.stats.StatsManager;
import com.lanbenex.aichatgamesolver.v1_21_11.ui.ConfigScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AiChatGameSolverClient implements ClientModInitializer {

    public static final String MOD_ID = "aichatgamesolver";
    public static final Logger LOGGER = LoggerFactory.getLogger("AI ChatGame Solver");

    /**
     * Set once in onInitializeClient; the tick callback flips masterEnabled on this same object
     * and saves it.
     */
    public static ModConfig CONFIG;

    public static final class_304.class_11900 KEY_CATEGORY =
            class_304.class_11900.method_74698(class_2960.method_60655(MOD_ID, "main"));
    public static class_304 OPEN_CONFIG_KEY;
    public static class_304 TOGGLE_KEY;

    private ChatGamePipeline pipeline;

    // Update checker state: tick counter, last seen connection and the last shown popup.
    private int updateTick;
    private Object lastConnection;
    private String lastPopup;
    private long lastPopupAt;

    // Held state for a rebound custom open-config key (a negative key code uses the
    // vanilla OPEN_CONFIG_KEY keybinding instead).
    private boolean wasCustomOpenKeyDown;

    /** Tells the update checker about server joins and, about once a second while in a
     *  world, shows its queued popups as toasts (or chat lines when no toast can be shown),
     *  skipping a repeat of the same popup within five minutes. */
    private void updaterTick(class_310 client) {
        // Without a player the connection counts as absent, so leaving a world resets
        // lastConnection and the next join is reported again.
        Object conn = client.field_1724 == null ? null : client.method_1562();
        if (conn != null && conn != lastConnection) UpdaterBridge.call("onServerJoin");
        lastConnection = conn;
        // updateTick only advances while a player exists, so popups are polled on every twentieth
        // in-world tick: ticks 1 to 19 return here, and tick 20 polls.
        if (client.field_1724 == null || ++updateTick % 20 != 0) return;

        String[] popup;
        while ((popup = UpdaterBridge.pollPopup()) != null) {
            String key = popup[0] + popup[1];
            long now = System.currentTimeMillis();
            // Only the last shown popup is remembered, so A, A within five minutes shows A once,
            // but A, B, A shows all three; skipped popups are still drained.
            if (key.equals(lastPopup) && now - lastPopupAt < 300_000L) continue;
            lastPopup = key;
            lastPopupAt = now;
            if (!Platform.showToast(client, popup[0], popup[1])) {
                Platform.showClientMessage(client, class_2561.method_43470(
                        "[AI ChatGame Solver] " + popup[0] + " - " + popup[1]).method_27692(class_124.field_1080));
            }
        }
    }

    @Override
    public void onInitializeClient() {
        // Config is loaded first because the pipeline constructor below takes CONFIG.
        CONFIG = ConfigManager.load();
        StatsManager.load();
        AnswerMemory.load();

        pipeline = new ChatGamePipeline(class_310.method_1551(), CONFIG);

        ChatIngestor.register(pipeline::onChatLine);

        // HUD
        HudElementRegistry.addLast(
                class_2960.method_60655(MOD_ID, "status_hud"),
                (drawContext, tickCounter) -> StatusHud.render(drawContext)
        );

        // Keybindings
        OPEN_CONFIG_KEY = Platform.registerKeyMapping(new class_304(
                "key.aichatgamesolver.open_config",
                Platform.keyboardType(),
                85, // U
                KEY_CATEGORY
        ));
        TOGGLE_KEY = Platform.registerKeyMapping(new class_304(
                "key.aichatgamesolver.toggle",
                Platform.keyboardType(),
                class_3675.field_16237.method_1444(),
                KEY_CATEGORY
        ));

        // Called after each client tick; key presses are handled after pipeline.tick, so anything
        // they change is first seen by the pipeline on the next tick.
        ClientTickEvents.END_CLIENT_TICK.register((client) -> {
            StatusHud.tick();
            updaterTick(client);
            // Exceptions from the pipeline are logged and swallowed so the key handling below
            // still runs; Errors are not caught.
            try {
                pipeline.tick();
            } catch (Exception e) {
                LOGGER.error("AI ChatGame Solver pipeline error (suppressed)", e);
            }

            // Toggle keybind
            while (TOGGLE_KEY.method_1436()) {
                // Every press flips the flag and saves at once, so two presses handled in the same
                // tick leave it unchanged but write the file twice.
                CONFIG.masterEnabled = !CONFIG.masterEnabled;
                ConfigManager.save(CONFIG);
                Platform.showActionBar(client, class_2561.method_43470(
                        "AI ChatGame Solver: " + (CONFIG.masterEnabled ? "on" : "off")));
            }

            // A rebound open-config key is polled directly, only while no screen is open;
            // otherwise the vanilla keybinding opens the config screen.
            if (CONFIG.customOpenKeyCode >= 0) {
                // While a screen is open the key is not read and wasCustomOpenKeyDown keeps its
                // value.
                if (!ScreenCompat.isScreenOpen(client)) {
                    boolean down = Platform.isKeyDown(client, CONFIG.customOpenKeyCode);
                    // Opens only on the up-to-down edge; the opening press sets the held flag, so
                    // holding the key after the screen closes does not reopen it.
                    if (down && !wasCustomOpenKeyDown) {
                        ScreenCompat.open(client, new ConfigScreen(null));
                    }
                    wasCustomOpenKeyDown = down;
                }
            } else {
                // In custom-key mode this loop is skipped, so presses on OPEN_CONFIG_KEY are not
                // consumed and cannot open the screen.
                while (OPEN_CONFIG_KEY.method_1436()) {
                    ScreenCompat.open(client, new ConfigScreen(null));
                }
            }
        });
    }
}
