// Stand-in for the host (Fabric Loader), not the real library: only what the mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

/** The loader: game and config directories, and the mods it knows (here only Minecraft 26.2). */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final ModContainer minecraft = new ModContainer(SemanticVersion.parseOrThrow("26.2"));

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }

    /** Host side: the runner sets the game directory before any mod code runs. */
    public static synchronized void setup(Path gameDir) {
        instance = new FabricLoader(gameDir);
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            setup(Path.of("run"));
        }
        return instance;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public Optional<ModContainer> getModContainer(String id) {
        // Only "minecraft" is known here, while the real loader finds every loaded mod by its id.
        return "minecraft".equals(id) ? Optional.of(minecraft) : Optional.empty();
    }
}
