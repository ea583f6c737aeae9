// Stand-in for the host (Fabric API), not the real library: only what the mod calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

/** Adds a mod's key mapping to the game's controls. */
public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Repeats are not rejected here, unlike Fabric API.
        KeyMapping.register(mapping);
        return mapping;
    }
}
