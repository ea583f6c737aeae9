// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.input;

/** A left click at GUI coordinates x, y. */
public record MouseButtonEvent(double x, double y) {
}
