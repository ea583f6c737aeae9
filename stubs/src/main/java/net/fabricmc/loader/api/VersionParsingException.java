// Stand-in for the host (Fabric Loader), not the real library: only what the mod calls.
package net.fabricmc.loader.api;

/** Thrown when a version string is not a semantic version. */
public class VersionParsingException extends Exception {
    public VersionParsingException(String message) {
        super(message);
    }
}
