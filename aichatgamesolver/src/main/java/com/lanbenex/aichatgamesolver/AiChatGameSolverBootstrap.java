package com.lanbenex.aichatgamesolver;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the {@code v26_3} / {@code v26_2} / {@code v26_1} / {@code v1_21_11}
 * client class based on the running Minecraft version.
 *
 * <p>The version's entrypoint and optional features are loaded by string name,
 * so a class built for another version is never linked directly from here.
 */
public final class AiChatGameSolverBootstrap implements ClientModInitializer {
    private static final Logger LOGGER =
            LoggerFactory.getLogger("AI ChatGame Solver");

    /** {minimum MC version, build package} — highest first. */
    private static final String[][] VARIANTS = {
            {"26.3", "v26_3"},
            {"26.2", "v26_2"},
            {"26.1", "v26_1"},
            {"1.21.11", "v1_21_11"},
    };

    /** Build package name for the running Minecraft version. */
    static String variant() {
        // Also called by ModMenuIntegration, so both pick the same build package for the running
        // game.
        return pick(minecraftVersion());
    }

    private static Version minecraftVersion() {
        // Throws NoSuchElementException if no "minecraft" mod container is present.
        return FabricLoader.getInstance().getModContainer("minecraft")
                .orElseThrow().getMetadata().getVersion();
    }

    @Override
    public void onInitializeClient() {
        var mc = minecraftVersion();
        String variant = pick(mc);
        LOGGER.info("Minecraft {} -> using {} build", mc.getFriendlyString(), variant);
        try {
            // The target must have a public no-argument constructor and implement
            // ClientModInitializer; any reflective failure here aborts client startup.
            Class<?> cls = Class.forName(
                    "com.lanbenex.aichatgamesolver." + variant + ".AiChatGameSolverClient");
            ((ClientModInitializer) cls.getDeclaredConstructor().newInstance()).onInitializeClient();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(
                    "AI ChatGame Solver: could not start the " + variant + " build", e);
        }
        // The update checker is optional: a missing class is only logged, and any other failure,
        // including one thrown by start, is only warned, so it never stops startup.
        try {
            Class.forName("com.lanbenex.aichatgamesolver.BbbUpdater")
                    .getMethod("start").invoke(null);
        } catch (ClassNotFoundException e) {
            LOGGER.info("No update checker in this build.");
        } catch (Throwable t) {
            LOGGER.warn("Update checker did not start: {}", t.toString());
        }
    }

    private static String pick(Version mc) {
        // VARIANTS is ordered highest first, so the first minimum the running version reaches is
        // the newest build it can use.
        for (String[] v : VARIANTS) {
            try {
                // The "-alpha" suffix makes pre-releases count as that version: for example
                // 26.2-rc.1 is at least 26.2-alpha, so it gets v26_2 rather than v26_1.
                if (mc.compareTo(SemanticVersion.parse(v[0] + "-alpha")) < 0)
                    continue; // running version predates this build
                return v[1];
            } catch (VersionParsingException ignored) {
            }
        }
        // Reached for versions older than 1.21.11, or when no minimum parses.
        return VARIANTS[VARIANTS.length - 1][1]; // fall back to the oldest build
    }
}
