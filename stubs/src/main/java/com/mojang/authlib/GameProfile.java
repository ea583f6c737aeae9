// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package com.mojang.authlib;

/** A player's account: here only its name. */
public record GameProfile(String name) {
}
