package com.lanbenex.aichatgamesolver.v26_1.pipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Curated vocabulary for Jumble-family scrambles: vanilla Minecraft content
 * and related nouns and adjectives. A scramble's letter counts are matched
 * against precomputed letter counts of the words and phrases here.
 */
public final class McWords {

    private McWords() {}

    /** Single words, lowercase. */
    private static final String[] RAW_WORDS = {
        // Building blocks & materials
        "acacia","andesite","azalea","bamboo","basalt","bedrock","birch","blackstone",
        "block","brick","bricks","cactus","calcite","carpet","cherry","clay","cobblestone",
        "concrete","copper","deepslate","diorite","dirt","dripstone","endstone","fence",
        "gate","glass","glowstone","granite","gravel","ice","jungle","lantern","lapis",
        "lazuli","log","logs","mangrove","mud","mycelium","netherrack","obsidian","oak",
        "ore","planks","podzol","prismarine","purpur","quartz","redstone","sand","sandstone",
        "slab","snow","spruce","stairs","stone","terracotta","torch","tuff","wall","wood",
        "wool","amethyst","coal","diamond","emerald","gold","golden","iron","netherite",
        "ingot","nugget",
        // Items, food, tools
        "anvil","apple","armor","arrow","axe","barrel","beacon","bed","beef","berries",
        "book","boots","bow","bread","brewing","bucket","cake","carrot","cauldron","chest",
        "chicken","clock","compass","cookie","crossbow","dropper","dye","elytra",
        "enderpearl","eye","feather","firework","fishing","flint","furnace","helmet",
        "hoe","hopper","honey","lead","leather","leggings","map","melon","minecart","paper",
        "pearl","pickaxe","pie","porkchop","potato","potion","pumpkin","rail","rails","rod",
        "saddle","shears","shield","shovel","sign","smithing","smoker","spyglass","steel",
        "stew","stick","string","sugar","sugarcane","sword","totem","trident","wheat",
        // Mobs & creatures
        "allay","armadillo","axolotl","bee","blaze","bogged","breeze","camel","cat","creeper",
        "dolphin","donkey","dragon","drowned","elder","enderman","endermite","evoker","fox","frog",
        "ghast","goat","golem","guardian","hoglin","husk","llama","magma","mooshroom","mule",
        "ocelot","parrot","phantom","pig","piglin","pillager","rabbit","ravager","sheep",
        "shulker","silverfish","skeleton","slime","sniffer","spider","squid","stray","tadpole",
        "trader","turtle","vex","vindicator","villager","wandering","warden","witch","wither",
        "wolf","zoglin","zombie","zombified",
        // Biomes & world places & dimensions
        "badlands","bastion","beach","city","desert","dungeon","fortress","grove","island",
        "mansion","meadow","mineshaft","monument","mountain","nether","oasis","ocean",
        "outpost","peaks","plains","portal","pyramid","river","ruins","savanna","sea",
        "shipwreck","stronghold","swamp","taiga","temple","tower","tundra","village","void",
        // Effects & enchantments & concepts
        "affinity","aqua","bane","blindness","channeling","charge","crafting","curse","depth",
        "durability","enchant","enchanted","enchanting","enchantment","experience","falling",
        "fire","flame","fortune","glow","glowing","haste","hero","hunger","impaling",
        "infinity","jump","levitation","luck","mending","multishot","night","piercing",
        "poison","power","protection","punch","quick","regeneration","resistance","riptide",
        "sharpness","silk","slowness","smite","soul","spawn","spawner","spectral","speed",
        "strider","swiftness","thorns","tipped","touch","vision","water","weakness",
        // Misc nouns
        "adventure","anchor","boss","chorus","creative","day","ender","hardcore","level",
        "mob","raid","respawn","survival"
    };

    /** Multi-word phrases, matched word by word. */
    private static final String[] RAW_PHRASES = {
        "ender pearl", "ender chest", "iron golem", "snow golem",
        "iron ingot", "golden apple", "golden carrot", "enchanted book",
        "wandering trader", "nether fortress", "dark oak", "glowstone dust",
        "redstone dust", "blaze rod"
    };

    /** Candidate words, deduplicated in list order. */
    private static final List<String> WORDS;
    /**
     * Index-aligned with WORDS: WORD_COUNTS[i] is the signature of WORDS.get(i).
     */
    private static final int[][] WORD_COUNTS;
    private static final List<String> PHRASES;
    /**
     * Index-aligned with PHRASES, with one signature per phrase word, in order.
     */
    private static final List<int[][]> PHRASE_COUNTS;

    /** Every word of the list and of the phrases. */
    private static final Set<String> KNOWN = new HashSet<>();

    static {
        // Repeated entries keep their first position, so a word is reported at most once by
        // matches.
        Set<String> unique = new LinkedHashSet<>(List.of(RAW_WORDS));
        WORDS = List.copyOf(unique);
        WORD_COUNTS = new int[WORDS.size()][];
        for (int i = 0; i < WORDS.size(); i++) {
            // Every entry has ASCII letters, so counts never returns null here.
            WORD_COUNTS[i] = counts(WORDS.get(i));
            KNOWN.add(WORDS.get(i));
        }
        // Each phrase keeps one letter-count signature per word, and its
        // words count as known too.
        Set<String> phrases = new LinkedHashSet<>(List.of(RAW_PHRASES));
        PHRASES = List.copyOf(phrases);
        List<int[][]> phraseCounts = new ArrayList<>(PHRASES.size());
        for (String p : PHRASES) {
            List<int[]> perWord = new ArrayList<>(2);
            // Word order is kept, so "ender pearl" only matches a scramble whose first word
            // anagrams "ender".
            for (String w : p.split("\\s+")) perWord.add(counts(w));
            phraseCounts.add(perWord.toArray(new int[0][]));
            // Splitting on non-letters gives the same words as whitespace for these lowercase
            // entries.
            for (String w : p.split("[^a-z]+")) KNOWN.add(w);
        }
        PHRASE_COUNTS = List.copyOf(phraseCounts);
    }

    /**
     * Candidate answers whose letters match the scramble: single words for a
     * one-word scramble, plus phrases whose words match the scrambled words
     * in order. Empty when the scramble has no letters.
     */
    public static List<String> matches(String scrambled) {
        // Split on anything that isn't an ASCII letter.
        List<int[]> targets = new ArrayList<>(2);
        // "Reedn-Lrape" splits into "reedn" and "lrape". A leading separator yields an empty first
        // token, which is skipped below.
        for (String w : scrambled.toLowerCase(Locale.ROOT).split("[^a-z]+")) {
            if (w.isEmpty()) continue;
            int[] c = counts(w);
            if (c == null) return List.of();
            targets.add(c);
        }
        if (targets.isEmpty()) return List.of();
        List<String> out = new ArrayList<>(1);
        // Single words are only tried for one-word scrambles. The two-word "ender pearl" never
        // matches the word "enderpearl".
        if (targets.size() == 1) {
            for (int i = 0; i < WORDS.size(); i++) {
                if (Arrays.equals(WORD_COUNTS[i], targets.get(0))) out.add(WORDS.get(i));
            }
        }
        for (int p = 0; p < PHRASES.size(); p++) {
            int[][] pc = PHRASE_COUNTS.get(p);
            if (pc.length != targets.size()) continue;
            boolean all = true;
            for (int w = 0; w < pc.length && all; w++) all = Arrays.equals(pc[w], targets.get(w));
            // Several candidates may come back, since different entries can share letter counts.
            if (all) out.add(PHRASES.get(p));
        }
        return out;
    }

    /**
     * True when every letter-only token of the answer (split on anything that
     * isn't an ASCII letter) is a known word.
     */
    public static boolean isKnown(String answer) {
        if (answer == null || answer.isBlank()) return false;
        // Non-ASCII letters act as separators here. "Iron Golem!" gives "iron" and "golem", both
        // known.
        for (String w : answer.toLowerCase(Locale.ROOT).split("[^a-z]+")) {
            if (!w.isEmpty() && !KNOWN.contains(w)) return false;
        }
        return true;
    }

    /** 26-bucket letter-count signature, or null if there are no ASCII letters. */
    private static int[] counts(String s) {
        int[] c = new int[26];
        boolean any = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Folds ASCII capitals to lowercase. Every other character is ignored, so "Dark-Oak"
            // counts only its letters.
            if (ch >= 'A' && ch <= 'Z') ch += 32;
            if (ch >= 'a' && ch <= 'z') {
                c[ch - 'a']++;
                any = true;
            }
        }
        // "oak" gives a=1, k=1, o=1 with every other bucket 0.
        return any ? c : null;
    }
}
