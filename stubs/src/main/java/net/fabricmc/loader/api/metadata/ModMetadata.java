// Stand-in for the host (Fabric Loader), not the real library: only what the mod calls.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** A mod's version. */
public record ModMetadata(Version getVersion) {
}
