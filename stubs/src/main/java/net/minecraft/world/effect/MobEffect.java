// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

/** A status effect with its display name. */
public class MobEffect {
    private final String name;

    public MobEffect(String name) {
        this.name = name;
    }

    public Component getDisplayName() {
        // Gives a literal English name, not a translatable one as in the game.
        return Component.literal(name);
    }
}
