// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.input;

/** A mouse click at GUI coordinates x, y with a button (0 = left). */
public record MouseButtonEvent(double x, double y, int button) {
}
