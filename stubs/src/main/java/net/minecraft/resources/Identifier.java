// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.resources;

/** A namespaced id such as aichatgamesolver:main. */
public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        // Makes no character check, unlike the game, which rejects invalid ids.
        return new Identifier(namespace, path);
    }
}
