/*
 * Holds a fixed list of single Minecraft words and a few two-word phrases, and answers two
 * questions: which listed terms use exactly the letters of some scrambled text, and whether every
 * word of an answer is in the list. The static initializer drops duplicate entries, keeps list
 * order, precomputes a 26-slot letter count for each word and each phrase word, and fills one
 * lookup set of known tokens. matches compares the scrambled text's per-word counts against the
 * stored counts; isKnown checks tokens against the set. All of this is built once when the class
 * loads and only read afterwards.
 */
package com.lanbenex.aichatgamesolver.v26_3.pipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A broad, hand-curated vocabulary of genuine Minecraft terms for the Scramble fallback. The
 * live {@link McNames} index only contains names loaded in the current game; this dictionary is
 * a lower-priority fallback for exact letter-count matches.
 */
public final class McWords {
    private McWords() {}

    /**
     * Entries should stay lowercase ASCII, because counts only tallies a–z and isKnown splits
     * answers on anything outside a–z, so other characters would never match.
     */
    private static final String[] RAW_WORDS = {
        // materials & blocks
        "acacia","andesite","azalea","bamboo","basalt","bedrock","birch","blackstone","block","brick","bricks","cactus",
        "calcite","carpet","cherry","clay","cobblestone","concrete","copper","deepslate","diorite","dirt","dripstone",
        "endstone","fence","gate","glass","glowstone","granite","gravel","ice","jungle","lantern","lapis","lazuli","log",
        "logs","mangrove","mud","mycelium","netherrack","obsidian","oak","ore","planks","podzol","prismarine","purpur",
        "quartz","redstone","sand","sandstone","slab","snow","spruce","stairs","stone","terracotta","torch","tuff",
        "wall","wood","wool",
        // ores & metals
        "amethyst","coal","diamond","emerald","gold","golden","iron","netherite","ingot","nugget",
        // items & tools
        "anvil","apple","armor","arrow","axe","barrel","beacon","bed","beef","berries","book","boots","bow","bread","brewing",
        "bucket","cake","carrot","cauldron","chest","chicken","clock","compass","cookie","crossbow","dropper",
        "dye","elytra","enderpearl","eye","feather","firework","fishing","flint","furnace","helmet","hoe","hopper","honey",
        "lead","leather","leggings","map","melon","minecart","paper","pearl","pickaxe","pie","porkchop","potato","potion",
        "pumpkin","rail","rails","rod","saddle","shears","shield","shovel","sign","smithing","smoker","spyglass","steel",
        "stew","stick","string","sugar","sugarcane","sword","totem","trident","wheat",
        // mobs & creatures
        "allay","armadillo","axolotl","bee","blaze","bogged","breeze","camel","cat","creeper","dolphin","donkey","dragon",
        "drowned","elder","enderman","endermite","evoker","fox","frog","ghast","goat","golem","guardian","hoglin","husk",
        "llama","magma","mooshroom","mule","ocelot","parrot","phantom","pig","piglin","pillager","rabbit","ravager",
        "sheep","shulker","silverfish","skeleton","slime","sniffer","spider","squid","stray","tadpole","trader","turtle",
        "vex","vindicator","villager","wandering","warden","witch","wither","wolf","zoglin","zombie","zombified",
        // biomes, structures & places
        "badlands","bastion","beach","city","desert","dungeon","fortress","grove","island","mansion","meadow","mineshaft",
        "monument","mountain","nether","oasis","ocean","outpost","peaks","plains","portal","pyramid","river","ruins",
        "savanna","sea","shipwreck","stronghold","swamp","taiga","temple","tower","tundra","village","void",
        // effects & mechanics
        "affinity","aqua","bane","blindness","channeling","charge","crafting","curse","depth","durability","enchant","enchanted",
        "enchanting","enchantment","experience","falling","fire","flame","fortune","glow",
        "glowing","haste","hero","hunger","impaling","infinity","jump","levitation","luck","mending","multishot","night",
        "piercing","poison","power","protection","punch","quick","regeneration","resistance","riptide","sharpness","silk",
        "slowness","smite","soul","spawn","spawner","spectral","speed","strider","swiftness","thorns","tipped","touch",
        "vision","water","weakness",
        // misc
        "adventure","anchor","boss","chorus","creative","day","ender","hardcore","level","mob","raid","respawn","survival"
    };
    /** Common live Minecraft names that are multi-word and therefore not covered by the flat word list. */
    private static final String[] RAW_PHRASES = {
        "ender pearl","ender chest","iron golem","snow golem","iron ingot",
        "golden apple","golden carrot","enchanted book","wandering trader",
        "nether fortress","dark oak","glowstone dust","redstone dust","blaze rod"
    };

    /**
     * WORD_COUNTS[i] always describes WORDS.get(i), since both are filled in the same loop over
     * the deduplicated list.
     */
    private static final List<String> WORDS;
    private static final int[][] WORD_COUNTS;
    private static final List<String> PHRASES;
    /**
     * PHRASE_COUNTS.get(p) holds one count vector per word of PHRASES.get(p), in the phrase's word
     * order.
     */
    private static final List<int[][]> PHRASE_COUNTS;
    /**
     * Filled only in the static block, with every single word plus every token of every phrase, so
     * isKnown accepts a word like "golem" from "iron golem" too.
     */
    private static final Set<String> KNOWN = new HashSet<>();
    static {
        // The LinkedHashSet removes repeats while keeping first-seen order, so a term appears once
        // in the results and output follows the list order.
        final Set<String> unique = new LinkedHashSet<>(List.of(RAW_WORDS));
        WORDS = List.copyOf(unique);
        WORD_COUNTS = new int[WORDS.size()][];
        for (int i = 0; i < WORDS.size(); i++) {
            WORD_COUNTS[i] = counts(WORDS.get(i));
            KNOWN.add(WORDS.get(i));
        }
        final Set<String> phrases = new LinkedHashSet<>(List.of(RAW_PHRASES));
        PHRASES = List.copyOf(phrases);
        final List<int[][]> phraseCounts = new ArrayList<>(PHRASES.size());
        for (String p : PHRASES) {
            final List<int[]> perWord = new ArrayList<>(2);
            for (String w : p.split("\\s+")) perWord.add(counts(w));
            phraseCounts.add(perWord.toArray(new int[0][]));
            // Phrase tokens are split on non-letters here to match how isKnown tokenizes answers.
            for (String w : p.split("[^a-z]+")) KNOWN.add(w);
        }
        PHRASE_COUNTS = List.copyOf(phraseCounts);
    }

    /**
     * Every known term whose letters exactly match the scrambled text. A single scrambled word is
     * matched against the word list; phrases are matched word by word when their word count equals
     * the scrambled text's.
     */
    public static List<String> matches(String scrambled) {
        final List<int[]> targets = new ArrayList<>(2);
        // Digits, punctuation and spaces all separate tokens, and each token becomes one target in
        // order; for example "dnere lapre" gives targets for "dnere" then "lapre".
        for (String w : scrambled.toLowerCase(Locale.ROOT).split("[^a-z]+")) {
            if (w.isEmpty()) continue;
            final int[] c = counts(w);
            if (c == null) return List.of();
            targets.add(c);
        }
        if (targets.isEmpty()) return List.of();
        final List<String> out = new ArrayList<>(1);
        // Single words are compared only when the text has exactly one token; multi-token text can
        // match only phrases.
        if (targets.size() == 1) {
            for (int i = 0; i < WORDS.size(); i++) {
                // Two terms match when all 26 counts agree; for example "tsoen" has the same
                // counts as "stone" and is returned as that word.
                if (java.util.Arrays.equals(WORD_COUNTS[i], targets.get(0))) out.add(WORDS.get(i));
            }
        }
        for (int p = 0; p < PHRASES.size(); p++) {
            int[][] pc = PHRASE_COUNTS.get(p);
            // Phrase words are compared position by position, so "dnere lapre" matches "ender
            // pearl", but the same words in swapped order would not.
            if (pc.length != targets.size()) continue;
            boolean all = true;
            for (int w = 0; w < pc.length && all; w++) all = java.util.Arrays.equals(pc[w], targets.get(w));
            if (all) out.add(PHRASES.get(p));
        }
        // The list may be empty or hold several anagram matches; choosing among them is left to
        // the caller.
        return out;
    }

    /** True when every alphabetic token is a bundled dictionary term (phrase tokens included). */
    public static boolean isKnown(String answer) {
        if (answer == null || answer.isBlank()) return false;
        // An answer made only of non-letters, such as "42", yields no tokens to reject and so
        // counts as known.
        for (String w : answer.toLowerCase(java.util.Locale.ROOT).split("[^a-z]+")) {
            if (!w.isEmpty() && !KNOWN.contains(w)) return false;
        }
        return true;
    }

    /** 26-letter count vector of the ASCII letters, or null if the text has none. */
    private static int[] counts(String s) {
        // Indexes 0 to 25 stand for 'a' to 'z'; for example "Oak" gives 1 at the slots for a, k
        // and o.
        final int[] c = new int[26];
        boolean any = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // ASCII capitals are folded by adding 32, so "A" and "a" count alike; letters outside
            // A–Z and a–z are skipped.
            if (ch >= 'A' && ch <= 'Z') ch = (char) (ch + 32);
            if (ch >= 'a' && ch <= 'z') { c[ch - 'a']++; any = true; }
        }
        // Null marks text with no ASCII letters, keeping such text from matching an all-zero
        // vector.
        return any ? c : null;
    }
}
