// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

/** A named key binding; each press of its key queues one click for consumeClick. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private volatile InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        // The category is ignored, and the constructor does not list the mapping as the game's
        // does; register does that here.
        this.key = type.getOrCreate(keyCode);
    }

    /** True once for every queued press. */
    public synchronized boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    // ---- host side ----

    public static void register(KeyMapping mapping) {
        ALL.add(mapping);
    }

    public static List<KeyMapping> all() {
        return ALL;
    }

    /** What Options &gt; Controls does: binds the mapping to another key. */
    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** A press of the key: every mapping bound to it gets a click. */
    public static void click(int keyCode) {
        for (KeyMapping m : ALL) {
            if (keyCode >= 0 && m.key.getValue() == keyCode) {
                synchronized (m) {
                    m.clickCount++;
                }
            }
        }
    }

    /** A group of bindings in the controls screen. */
    public static final class Category {
        public static Category register(Identifier id) {
            // The id is dropped here, while the game keeps it to label the category in the
            // controls screen.
            return new Category();
        }
    }
}
