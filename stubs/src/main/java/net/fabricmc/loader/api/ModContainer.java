// Stand-in for the host (Fabric Loader), not the real library: only what the mod calls.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** A loaded mod and its metadata. */
public final class ModContainer {
    private final ModMetadata metadata;

    ModContainer(Version version) {
        this.metadata = new ModMetadata(version);
    }

    public ModMetadata getMetadata() {
        return metadata;
    }
}
