// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** The look of a piece of chat text; here only its colour (null for the default). */
public record Style(ChatFormatting color) {
    public static final Style EMPTY = new Style(null);
}
