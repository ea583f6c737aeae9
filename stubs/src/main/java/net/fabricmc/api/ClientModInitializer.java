// Stand-in for the host (Fabric Loader), not the real library: only what the mod calls.
package net.fabricmc.api;

/** A mod's client entrypoint, created and called by the loader at start. */
public interface ClientModInitializer {
    void onInitializeClient();
}
