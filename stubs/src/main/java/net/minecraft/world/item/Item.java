// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.world.item;

/** An item kind; the stand-in keeps its English display name. */
public class Item {
    final String name;

    public Item(String name) {
        this.name = name;
    }
}
