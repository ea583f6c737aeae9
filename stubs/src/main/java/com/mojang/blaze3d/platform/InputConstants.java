// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package com.mojang.blaze3d.platform;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** GLFW key codes, keys and their display names. */
public final class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int MOD_CONTROL = 2;

    /** Key names as the runner accepts them and the controls screen shows them. */
    private static final Map<String, Integer> NAMES = new LinkedHashMap<>();

    static {
        for (char c = 'A'; c <= 'Z'; c++) NAMES.put(String.valueOf(c), (int) c);
        for (char c = '0'; c <= '9'; c++) NAMES.put(String.valueOf(c), (int) c);
        String[] special = {"SPACE:32", "ESCAPE:256", "ENTER:257", "TAB:258", "BACKSPACE:259", "DELETE:261",
                "RIGHT:262", "LEFT:263", "DOWN:264", "UP:265", "PAGE_UP:266", "PAGE_DOWN:267", "HOME:268",
                "END:269", "KP_ENTER:335", "LEFT_SHIFT:340", "LEFT_CONTROL:341", "LEFT_ALT:342"};
        for (String s : special) NAMES.put(s.split(":")[0], Integer.parseInt(s.split(":")[1]));
        for (int i = 1; i <= 12; i++) NAMES.put("F" + i, 289 + i);
    }

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {
    }

    public static Key getKey(KeyEvent event) {
        return Type.KEYSYM.getOrCreate(event.key());
    }

    public static boolean isKeyDown(Window window, int key) {
        return window.isKeyDown(key);
    }

    /** Host side: the code for a key name such as "U" or "ESCAPE", or -1. */
    public static int keyCode(String name) {
        return NAMES.getOrDefault(name.toUpperCase(Locale.ROOT), -1);
    }

    static String keyName(int code) {
        for (Map.Entry<String, Integer> e : NAMES.entrySet()) {
            if (e.getValue() == code) return e.getKey().length() == 1 ? e.getKey().toLowerCase(Locale.ROOT) : e.getKey();
        }
        return "";
    }

    public enum Type {
        KEYSYM;

        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        public Key getOrCreate(int code) {
            return keys.computeIfAbsent(code, Key::new);
        }
    }

    public static final class Key {
        private final int value;

        private Key(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public Component getDisplayName() {
            return Component.literal(keyName(value));
        }
    }
}
