// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The game window: its GUI-scaled size and which keys are held down. */
public final class Window {
    private final Set<Integer> keysDown = ConcurrentHashMap.newKeySet();

    public int getGuiScaledWidth() {
        return 640;
    }

    public int getGuiScaledHeight() {
        return 400;
    }

    public boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }

    /** Host side: a key goes down or up. */
    public void setKeyDown(int key, boolean down) {
        if (down) keysDown.add(key);
        else keysDown.remove(key);
    }
}
