/*
 * Holds fixed lists of game words and two-word phrases and matches scrambled text against them by
 * counting letters. The static block removes duplicates, precomputes a 26-slot letter count for
 * every word and for each word of every phrase, and gathers the words from both lists into a
 * lookup set. matches returns every single word (only when the input is one word) and every phrase
 * whose words match the input word by word in order. isKnown accepts an answer only when each of
 * its letter runs is one of those words.
 */
package com.lanbenex.aichatgamesolver.v26_2.pipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class McWords {
    private McWords() {}

    /**
     * Duplicates are allowed here because the static block removes them.
     */
    private static final String[] RAW_WORDS = {
            "acacia", "andesite", "azalea", "bamboo", "basalt", "bedrock", "birch",
            "blackstone", "block", "brick", "bricks", "cactus", "calcite", "carpet",
            "cherry", "clay", "cobblestone", "concrete", "copper", "deepslate", "diorite",
            "dirt", "dripstone", "endstone", "fence", "gate", "glass", "glowstone",
            "granite", "gravel", "ice", "jungle", "lantern", "lapis", "lazuli", "log",
            "logs", "mangrove", "mud", "mycelium", "netherrack", "obsidian", "oak", "ore",
            "planks", "podzol", "prismarine", "purpur", "quartz", "redstone", "sand",
            "sandstone", "slab", "snow", "spruce", "stairs", "stone", "terracotta",
            "torch", "tuff", "wall", "wood", "wool", "amethyst", "coal", "diamond",
            "emerald", "gold", "golden", "iron", "netherite", "ingot", "nugget", "anvil",
            "apple", "armor", "arrow", "axe", "barrel", "beacon", "bed", "beef", "berries",
            "book", "boots", "bow", "bread", "brewing", "bucket", "cake", "carrot",
            "cauldron", "chest", "chicken", "clock", "compass", "cookie", "crossbow",
            "dropper", "dye", "elytra", "enderpearl", "eye", "feather", "firework",
            "fishing", "flint", "furnace", "helmet", "hoe", "hopper", "honey", "lead",
            "leather", "leggings", "map", "melon", "minecart", "paper", "pearl", "pickaxe",
            "pie", "porkchop", "potato", "potion", "pumpkin", "rail", "rails", "rod",
            "saddle", "shears", "shield", "shovel", "sign", "smithing", "smoker", "spyglass",
            "steel", "stew", "stick", "string", "sugar", "sugarcane", "sword", "totem",
            "trident", "wheat",
            "allay", "armadillo", "axolotl", "bee", "blaze", "bogged", "breeze", "camel",
            "cat", "creeper", "dolphin", "donkey", "dragon", "drowned", "elder",
            "enderman", "endermite", "evoker", "fox", "frog", "ghast", "goat", "golem",
            "guardian", "hoglin", "husk", "llama", "magma", "mooshroom", "mule", "ocelot",
            "parrot", "phantom", "pig", "piglin", "pillager", "rabbit", "ravager", "sheep",
            "shulker", "silverfish", "skeleton", "slime", "sniffer", "spider", "squid",
            "stray", "tadpole", "trader", "turtle", "vex", "vindicator", "villager",
            "wandering", "warden", "witch", "wither", "wolf", "zoglin", "zombie",
            "zombified",
            "badlands", "bastion", "beach", "city", "desert", "dungeon", "fortress",
            "grove", "island", "mansion", "meadow", "mineshaft", "monument", "mountain",
            "nether", "oasis", "ocean", "outpost", "peaks", "plains", "portal", "pyramid",
            "river", "ruins", "savanna", "sea", "shipwreck", "stronghold", "swamp",
            "taiga", "temple", "tower", "tundra", "village", "void",
            "affinity", "aqua", "bane", "blindness", "channeling", "charge", "crafting",
            "curse", "depth", "durability", "enchant", "enchanted", "enchanting",
            "enchantment", "experience", "falling", "fire", "flame", "fortune", "glow",
            "glowing", "haste", "hero", "hunger", "impaling", "infinity", "jump",
            "levitation", "luck", "mending", "multishot", "night", "piercing", "poison",
            "power", "protection", "punch", "quick", "regeneration", "resistance", "riptide",
            "sharpness", "silk", "slowness", "smite", "soul", "spawn", "spawner",
            "spectral", "speed", "strider", "swiftness", "thorns", "tipped", "touch",
            "vision", "water", "weakness", "adventure", "anchor", "boss", "chorus",
            "creative", "day", "ender", "hardcore", "level", "mob", "raid", "respawn",
            "survival"
    };

    /**
     * Each phrase is split on whitespace into words that are matched in order.
     */
    private static final String[] RAW_PHRASES = {
            "ender pearl", "ender chest", "iron golem", "snow golem", "iron ingot",
            "golden apple", "golden carrot", "enchanted book", "wandering trader",
            "nether fortress", "dark oak", "glowstone dust", "redstone dust", "blaze rod",
    };

    private static final List<String> WORDS;
    private static final int[][] WORD_COUNTS;
    private static final List<String> PHRASES;
    private static final List<int[][]> PHRASE_COUNTS;
    /**
     * All lowercase words from both lists, filled once in the static block and only read
     * afterwards.
     */
    private static final Set<String> KNOWN = new HashSet<>();

    static {
        // The linked set keeps the list order, which is the order matches reports its words in.
        Set<String> unique = new LinkedHashSet<>(List.of(RAW_WORDS));
        WORDS = List.copyOf(unique);
        WORD_COUNTS = new int[WORDS.size()][];
        for (int i = 0; i < WORDS.size(); i++) {
            WORD_COUNTS[i] = counts(WORDS.get(i));
            KNOWN.add(WORDS.get(i));
        }

        Set<String> phrases = new LinkedHashSet<>(List.of(RAW_PHRASES));
        PHRASES = List.copyOf(phrases);
        List<int[][]> phraseCounts = new ArrayList<>(PHRASES.size());
        for (String p : PHRASES) {
            List<int[]> perWord = new ArrayList<>(2);
            for (String w : p.split("\\s+")) perWord.add(counts(w));
            phraseCounts.add(perWord.toArray(new int[0][]));
            // Splitting on non-letters means phrase words such as "golem" are known even if they
            // are not in the word list.
            for (String w : p.split("[^a-z]+")) KNOWN.add(w);
        }
        PHRASE_COUNTS = List.copyOf(phraseCounts);
    }

    /**
     * The input must not be null; it is lowercased and split on runs of non-letters, so "Ro-d" is
     * treated as the two words "ro" and "d".
     */
    public static List<String> matches(String scrambled) {
        List<int[]> targets = new ArrayList<>(2);
        for (String w : scrambled.toLowerCase(Locale.ROOT).split("[^a-z]+")) {
            if (w.isEmpty()) continue;
            int[] c = counts(w);
            if (c == null) return List.of();
            targets.add(c);
        }
        if (targets.isEmpty()) return List.of();
        List<String> out = new ArrayList<>(1);
        // Single words are only tried for one-word input, e.g. "kcits" has the same letter counts
        // as "stick".
        if (targets.size() == 1) {
            for (int i = 0; i < WORDS.size(); i++) {
                if (Arrays.equals(WORD_COUNTS[i], targets.get(0))) out.add(WORDS.get(i));
            }
        }
        // Phrase words must match in order: "lbaze dro" matches "blaze rod" but "dro lbaze" does
        // not.
        for (int p = 0; p < PHRASES.size(); p++) {
            int[][] pc = PHRASE_COUNTS.get(p);
            if (pc.length != targets.size()) continue;
            boolean all = true;
            for (int w = 0; w < pc.length && all; w++) all = Arrays.equals(pc[w], targets.get(w));
            if (all) out.add(PHRASES.get(p));
        }
        return out;
    }

    /**
     * "Iron Golem" is known because "iron" and "golem" both are; a non-blank answer with no
     * letters at all, such as "123", also returns true because every piece is empty.
     */
    public static boolean isKnown(String answer) {
        if (answer == null || answer.isBlank()) return false;
        for (String w : answer.toLowerCase(Locale.ROOT).split("[^a-z]+")) {
            if (!w.isEmpty() && !KNOWN.contains(w)) return false;
        }
        return true;
    }

    /**
     * Folds ASCII capitals to lowercase and skips every other non-letter; returns null when no
     * letter was found.
     */
    private static int[] counts(String s) {
        int[] c = new int[26];
        boolean any = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= 'A' && ch <= 'Z') ch = (char) (ch + 32);
            if (ch < 'a' || ch > 'z') continue;
            c[ch - 'a']++;
            any = true;
        }
        return any ? c : null;
    }
}
