/*
 * Hooks the mod into the Fabric client. At start it loads config, stats and answer memory, builds
 * the chat-game pipeline and feeds incoming chat lines into it. It also registers the status HUD
 * and two key bindings, then installs one end-of-tick handler. That handler advances the HUD, the
 * update notifications and the pipeline in that order, then handles the on/off key and the
 * config-screen key. CONFIG is a shared static that the toggle key changes and saves.
 */
package com.lanbenex.aichatgamesolver.v26_3;

import com.mojang.blaze3d.platform.InputConstants;
import com.lanbenex.aichatgamesolver.v26_3.chat.ChatIngestor;
import com.lanbenex.aichatgamesolver.v26_3.compat.Platform;
import com.lanbenex.aichatgamesolver.v26_3.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v26_3.compat.UpdaterBridge;
import com.lanbenex.aichatgamesolver.v26_3.config.ConfigManager;
import com.lanbenex.aichatgamesolver.v26_3.config.ModConfig;
import com.lanbenex.aichatgamesolver.v26_3.hud.StatusHud;
import com.lanbenex.aichatgamesolver.v26_3.pipeline.AnswerMemory;
import com.lanbenex.aichatgamesolver.v26_3.pipeline.ChatGamePipeline;
import com.lanbenex.aichatgamesolver.v26_3.stats.StatsManager;
import com.lanbenex.aichatgamesolver.v26_3.ui.ConfigScreen;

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
     * Set in onInitializeClient and read across the mod; the toggle key flips masterEnabled on
     * this same instance.
     */
    public static ModConfig CONFIG;

    /** The mod's own keybind category. */
    public static final KeyMapping.Category KEY_CATEGORY =
            KeyMapping.Category.register(
                    Identifier.fromNamespaceAndPath("aichatgamesolver", "main"));

    public static KeyMapping OPEN_CONFIG_KEY;
    public static KeyMapping TOGGLE_KEY;

    private ChatGamePipeline pipeline;

    @Override
    public void onInitializeClient() {
        // Config is loaded before the pipeline is built because the pipeline receives this
        // instance.
        CONFIG = ConfigManager.load();
        StatsManager.load();
        AnswerMemory.load();
        pipeline = new ChatGamePipeline(Minecraft.getInstance(), CONFIG);

        ChatIngestor.register(pipeline::onChatLine);

        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("aichatgamesolver", "status_hud"),
                (context, tickCounter) -> StatusHud.render(context));

        OPEN_CONFIG_KEY = Platform.registerKeyMapping(new KeyMapping(
                "key.aichatgamesolver.open_config",
                Platform.keyboardType(),
                24,
                KEY_CATEGORY));
        // Unbound by default, so it does nothing until a player assigns a key.
        TOGGLE_KEY = Platform.registerKeyMapping(new KeyMapping(
                "key.aichatgamesolver.toggle",
                Platform.keyboardType(),
                InputConstants.UNKNOWN.getValue(),
                KEY_CATEGORY));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            StatusHud.tick();
            updaterTick(client);
            try {
                pipeline.tick();
            } catch (Exception e) {
                // A mod error must never crash the game loop.
                LOGGER.error("AI ChatGame Solver pipeline error (suppressed)", e);
            }

            // Each queued press flips and saves, so two presses in one tick cancel out.
            while (TOGGLE_KEY.consumeClick()) {
                CONFIG.masterEnabled = !CONFIG.masterEnabled;
                ConfigManager.save(CONFIG);
                Platform.showActionBar(client, Component.literal("AI ChatGame Solver: "
                        + (CONFIG.masterEnabled ? "on" : "off")));
            }

            // A non-negative custom code takes the place of the key binding; in that mode
            // OPEN_CONFIG_KEY clicks are not consumed here.
            if (CONFIG.customOpenKeyCode >= 0) {
                // Custom raw key code: polled manually, opening on the press edge.
                if (ScreenCompat.isScreenOpen(client)) {
                    // While any screen is open, polling is skipped and wasCustomOpenKeyDown keeps
                    // its last value.
                    return;
                }
                boolean down = Platform.isKeyDown(client, CONFIG.customOpenKeyCode);
                // Opening only on the up-to-down change means a key still held when the screen
                // closes does not open it again.
                if (down && !wasCustomOpenKeyDown) {
                    ScreenCompat.open(client, new ConfigScreen(null));
                }
                wasCustomOpenKeyDown = down;
            } else {
                while (OPEN_CONFIG_KEY.consumeClick()) {
                    ScreenCompat.open(client, new ConfigScreen(null));
                }
            }
        });
    }

    /**
     * The custom key's state from the previous poll, used to find the press edge.
     */
    private boolean wasCustomOpenKeyDown;

    // --- in-game update notifications ------------------------------------

    private Object lastConnection;
    private int updateTick;
    private String lastPopup;
    private long lastPopupAt;

    private void updaterTick(Minecraft minecraft) {
        // The connection counts as absent while there is no player, so leaving a world and joining
        // again is seen as a new join.
        Object connection = minecraft.player == null ? null : minecraft.getConnection();
        // The identity check fires onServerJoin once for each new connection object.
        if (connection != null && connection != lastConnection) {
            UpdaterBridge.call("onServerJoin");
        }
        lastConnection = connection;

        // updateTick advances only in-world because the player check short-circuits first; on
        // every 20th such tick the popup queue is drained.
        if (minecraft.player == null || ++updateTick % 20 != 0) {
            return; // popups only in-world, checked every 20 ticks
        }
        String[] popup;
        while ((popup = UpdaterBridge.pollPopup()) != null) {
            // Title and body joined together form the duplicate key.
            String key = popup[0] + popup[1];
            long now = System.currentTimeMillis();
            if (key.equals(lastPopup) && now - lastPopupAt < 5 * 60_000L) {
                // A skipped popup has still been taken off the queue by pollPopup.
                continue; // don't re-announce the same popup within five minutes
            }
            lastPopup = key;
            lastPopupAt = now;
            // When no toast can be shown, the popup falls back to a grey chat line.
            if (!Platform.showToast(minecraft, popup[0], popup[1])) {
                Platform.showClientMessage(minecraft, Component.literal(
                        "[AI ChatGame Solver] " + popup[0] + " - " + popup[1])
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }
}
