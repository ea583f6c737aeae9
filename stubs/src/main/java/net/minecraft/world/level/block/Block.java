// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.network.chat.Component;

/** A block kind with its display name. */
public class Block {
    private final String name;

    public Block(String name) {
        this.name = name;
    }

    public Component getName() {
        // Gives a literal English name, not a translatable one as in the game.
        return Component.literal(name);
    }
}
