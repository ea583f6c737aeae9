package com.lanbenex.aichatgamesolver.pipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Minecraft word list used to check scrambled anagrams by letter counts.
 *
 * <p>The list covers the common Minecraft universe (block types, items, mobs,
 * biomes, structures, enchantments and common game terms) and accepts two-word
 * answers like "ender pearl" when the scrambled text has the same number of words.
 * Free of Minecraft/client types.
 */
public final class McWords {

	private McWords() {}

	// --- block materials & building blocks ---
	private static final String[] RAW_WORDS = {
			"acacia", "andesite", "azalea", "bamboo", "basalt", "bedrock", "birch", "blackstone", "block",
			"brick", "bricks", "cactus", "calcite", "carpet", "cherry", "clay", "cobblestone", "concrete",
			"copper", "deepslate", "diorite", "dirt", "dripstone", "endstone", "fence", "gate", "glass",
			"glowstone", "granite", "gravel", "ice", "jungle", "lantern", "lapis", "lazuli", "log", "logs",
			"mangrove", "mud", "mycelium", "netherrack", "obsidian", "oak", "ore", "planks", "podzol",
			"prismarine", "purpur", "quartz", "redstone", "sand", "sandstone", "slab", "snow", "spruce",
			"stairs", "stone", "terracotta", "torch", "tuff", "wall", "wood", "wool",
			// --- ores & metals ---
			"amethyst", "coal", "diamond", "emerald", "gold", "golden", "iron", "netherite", "ingot",
			"nugget", "anvil",
			// --- items, tools & equipment ---
			"apple", "armor", "arrow", "axe", "barrel", "beacon", "bed", "beef", "berries", "book", "boots",
			"bow", "bread", "brewing", "bucket", "cake", "carrot", "cauldron", "chest", "chicken", "clock",
			"compass", "cookie", "crossbow", "dropper", "dye", "elytra", "enderpearl", "eye", "feather",
			"firework", "fishing", "flint", "furnace", "helmet", "hoe", "hopper", "honey", "lead", "leather",
			"leggings", "map", "melon", "minecart", "paper", "pearl", "pickaxe", "pie", "porkchop", "potato",
			"potion", "pumpkin", "rail", "rails", "rod", "saddle", "shears", "shield", "shovel", "sign",
			"smithing", "smoker", "spyglass", "steel", "stew", "stick", "string", "sugar", "sugarcane",
			"sword", "totem", "trident", "wheat",
			// --- mobs & animals ---
			"allay", "armadillo", "axolotl", "bee", "blaze", "bogged", "breeze", "camel", "cat", "creeper",
			"dolphin", "donkey", "dragon", "drowned", "elder", "enderman", "endermite", "evoker", "fox",
			"frog", "ghast", "goat", "golem", "guardian", "hoglin", "husk", "llama", "magma", "mooshroom",
			"mule", "ocelot", "parrot", "phantom", "pig", "piglin", "pillager", "rabbit", "ravager",
			"sheep", "shulker", "silverfish", "skeleton", "slime", "sniffer", "spider", "squid", "stray",
			"tadpole", "trader", "turtle", "vex", "vindicator", "villager", "wandering", "warden", "witch",
			"wither", "wolf", "zoglin", "zombie", "zombified",
			// --- locales, structures & biomes ---
			"badlands", "bastion", "beach", "city", "desert", "dungeon", "fortress", "grove", "island",
			"mansion", "meadow", "mineshaft", "monument", "mountain", "nether", "oasis", "ocean", "outpost",
			"peaks", "plains", "portal", "pyramid", "river", "ruins", "savanna", "sea", "shipwreck",
			"stronghold", "swamp", "taiga", "temple", "tower", "tundra", "village", "void",
			// --- generic words & enchantment names ---
			"affinity", "aqua", "bane", "blindness", "channeling", "charge", "crafting", "curse", "depth",
			"durability", "enchant", "enchanted", "enchanting", "enchantment", "experience", "falling",
			"fire", "flame", "fortune", "glow", "glowing", "haste", "hero", "hunger", "impaling", "infinity",
			"jump", "levitation", "luck", "mending", "multishot", "night", "piercing", "poison", "power",
			"protection", "punch", "quick", "regeneration", "resistance", "riptide", "sharpness", "silk",
			"slowness", "smite", "soul", "spawn", "spawner", "spectral", "speed", "strider", "swiftness",
			"thorns", "tipped", "touch", "vision", "water", "weakness",
			// --- common game terms ---
			"adventure", "anchor", "boss", "chorus", "creative", "day", "ender", "hardcore", "level", "mob",
			"raid", "respawn", "survival"
	};

	/** Multi-word answers (accepted when every word's letter multiset matches). */
	private static final String[] RAW_PHRASES = {
			"ender pearl", "ender chest", "iron golem", "snow golem", "iron ingot", "golden apple",
			"golden carrot", "enchanted book", "wandering trader", "nether fortress", "dark oak",
			"glowstone dust", "redstone dust", "blaze rod"
	};

	private static final List<String> WORDS;
	private static final int[][] WORD_COUNTS;
	private static final List<String> PHRASES;
	private static final List<int[][]> PHRASE_COUNTS; // per phrase: counts of each token

	/** All tokens of the word and phrase lists. */
	private static final Set<String> KNOWN = new HashSet<>();

	static {
		// Duplicates are dropped while list order is kept, which is the order matches reports hits
		// in.
		Set<String> unique = new LinkedHashSet<>(List.of(RAW_WORDS));
		WORDS = List.copyOf(unique);
		WORD_COUNTS = new int[WORDS.size()][];
		for (int i = 0; i < WORDS.size(); i++) {
			// Every listed word has letters, so counts never returns null here.
			WORD_COUNTS[i] = counts(WORDS.get(i));
			KNOWN.add(WORDS.get(i));
		}

		Set<String> phrases = new LinkedHashSet<>(List.of(RAW_PHRASES));
		PHRASES = List.copyOf(phrases);
		List<int[][]> phraseCounts = new ArrayList<>(PHRASES.size());
		for (String p : PHRASES) {
			List<int[]> perWord = new ArrayList<>(2);
			// Phrase tokens keep their order and matches compares them position by position, so
			// "rdnee lraep" finds "ender pearl" but "lraep rdnee" does not.
			for (String w : p.split("\\s+")) perWord.add(counts(w));
			phraseCounts.add(perWord.toArray(new int[0][]));
			// Phrase tokens join the vocabulary, so words like "dark" and "dust" count as known
			// though absent from the word list.
			for (String w : p.split("[^a-z]+")) KNOWN.add(w);
		}
		PHRASE_COUNTS = List.copyOf(phraseCounts);
	}

	/**
	 * Words/phrases whose letter multisets exactly match {@code scrambled},
	 * token by token (tokens split on non-letters). Empty when nothing matches.
	 */
	public static List<String> matches(String scrambled) {
		// Per-token target letter counts, split on non-letters.
		List<int[]> targets = new ArrayList<>(2);
		// Anything outside ASCII a–z, including digits and accented letters, splits tokens; a
		// leading delimiter yields an empty token, which is skipped.
		for (String w : scrambled.toLowerCase(Locale.ROOT).split("[^a-z]+")) {
			if (w.isEmpty()) continue;
			int[] c = counts(w);
			if (c == null) return List.of();
			targets.add(c);
		}
		// Input with no letters at all, such as "123", matches nothing.
		if (targets.isEmpty()) return List.of();

		List<String> out = new ArrayList<>(1);

		// Single-token answer → search the word list.
		if (targets.size() == 1) {
			// Several words can share a letter multiset, so more than one may be returned.
			for (int i = 0; i < WORDS.size(); i++) {
				if (Arrays.equals(WORD_COUNTS[i], targets.get(0))) out.add(WORDS.get(i));
			}
		}
		// Any-arity → compare against known phrases (token count must match).
		for (int p = 0; p < PHRASES.size(); p++) {
			int[][] pc = PHRASE_COUNTS.get(p);
			if (pc.length != targets.size()) continue;
			boolean all = true;
			// Stops at the first token that differs.
			for (int w = 0; w < pc.length && all; w++) {
				all = Arrays.equals(pc[w], targets.get(w));
			}
			if (all) out.add(PHRASES.get(p));
		}
		return out;
	}

	/**
	 * True when every word in {@code answer} is in the known Minecraft vocabulary.
	 * False for null or blank input.
	 */
	public static boolean isKnown(String answer) {
		if (answer == null || answer.isBlank()) return false;
		// Non-letters are ignored, so text with no letters, such as "42", passes as known; only
		// null or blank input is rejected.
		for (String w : answer.toLowerCase(Locale.ROOT).split("[^a-z]+")) {
			if (!w.isEmpty() && !KNOWN.contains(w)) return false;
		}
		return true;
	}

	/** Letter counts (case-insensitive) for a word, or {@code null} if it has no a–z letters. */
	private static int[] counts(String s) {
		// One slot per letter a–z; two words are anagrams exactly when their arrays are equal.
		int[] c = new int[26];
		boolean any = false;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// ASCII uppercase is folded by adding 32, so 'E' (69) becomes 'e' (101); other
			// characters are skipped.
			if (ch >= 'A' && ch <= 'Z') ch += 32;
			if (ch >= 'a' && ch <= 'z') {
				c[ch - 'a']++;
				any = true;
			}
		}
		// Null signals no letters, which matches treats as no possible match.
		return any ? c : null;
	}
}
