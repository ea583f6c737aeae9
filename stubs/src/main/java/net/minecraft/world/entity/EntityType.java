// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

/** An entity kind with its display name. */
public class EntityType<T> {
    private final String name;

    public EntityType(String name) {
        this.name = name;
    }

    public Component getDescription() {
        // Gives a literal English name, not a translatable one as in the game.
        return Component.literal(name);
    }
}
