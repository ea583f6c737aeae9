// Stand-in for Mod Menu, not the real library: only what the mod calls.
package com.terraformersmc.modmenu.api;

/** The "modmenu" entrypoint: supplies the factory for a mod's config screen. */
public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
