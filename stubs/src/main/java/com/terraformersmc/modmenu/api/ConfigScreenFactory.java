// Stand-in for Mod Menu, not the real library: only what the mod calls.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

/** Creates a mod's config screen over the given parent screen. */
@FunctionalInterface
public interface ConfigScreenFactory<S> {
    S create(Screen parent);
}
