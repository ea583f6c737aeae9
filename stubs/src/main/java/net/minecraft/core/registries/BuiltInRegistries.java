// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The game's registries; the stand-in holds a few entries of each, iterable in order. */
public final class BuiltInRegistries {
    /**
     * These are plain ordered lists of a few entries with no ids. The game's registries instead
     * map each entry to an identifier.
     */
    public static final List<Item> ITEM = List.of(new Item("Diamond Pickaxe"), new Item("Blaze Rod"),
            new Item("Ender Pearl"), new Item("Golden Apple"), new Item("Iron Ingot"), new Item("Bread"),
            new Item("Fishing Rod"), new Item("Totem of Undying"), new Item("Netherite Sword"), new Item("Spyglass"));
    public static final List<Block> BLOCK = List.of(new Block("Stone"), new Block("Dirt"), new Block("Oak Planks"),
            new Block("Crafting Table"), new Block("Nether Bricks"), new Block("Glowstone"), new Block("Bookshelf"),
            new Block("Deepslate Diamond Ore"), new Block("Jack o'Lantern"), new Block("Redstone Lamp"));
    public static final List<MobEffect> MOB_EFFECT = List.of(new MobEffect("Speed"), new MobEffect("Night Vision"),
            new MobEffect("Regeneration"), new MobEffect("Fire Resistance"), new MobEffect("Slow Falling"));
    public static final List<EntityType<?>> ENTITY_TYPE = List.of(new EntityType<>("Creeper"),
            new EntityType<>("Enderman"), new EntityType<>("Iron Golem"), new EntityType<>("Wither Skeleton"),
            new EntityType<>("Glow Squid"), new EntityType<>("Piglin Brute"));

    private BuiltInRegistries() {
    }
}
