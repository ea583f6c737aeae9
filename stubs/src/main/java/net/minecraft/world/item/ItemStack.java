// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

/** A stack of one item. */
public class ItemStack {
    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public Component getHoverName() {
        // Ignores any custom name and gives the literal item name.
        return Component.literal(item.name);
    }
}
