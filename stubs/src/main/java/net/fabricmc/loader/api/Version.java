// Stand-in for the host (Fabric Loader), not the real library: only what the mod calls.
package net.fabricmc.loader.api;

/** A mod version that can be compared with another. */
public interface Version extends Comparable<Version> {
    String getFriendlyString();
}
