// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field: typing inserts at the cursor (replacing a selection), Backspace and
 * Delete erase, arrows/Home/End move, Ctrl+A selects all, Ctrl+V pastes. Each change calls the
 * responder. The value never exceeds the max length.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int selectionStart;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) changeTo(value.substring(0, maxLength));
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        changeTo(text.length() > maxLength ? text.substring(0, maxLength) : text);
        cursor = selectionStart = value.length();
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    private void changeTo(String text) {
        value = text;
        if (responder != null) responder.accept(text);
    }

    /** Replaces the selection (or inserts at the cursor) with the text, up to the max length. */
    public void insertText(String text) {
        int from = Math.min(cursor, selectionStart);
        int to = Math.max(cursor, selectionStart);
        // Only control characters are stripped here, while the game also drops the section sign.
        String clean = text.replaceAll("[\\p{Cntrl}]", "");
        int room = maxLength - (value.length() - (to - from));
        if (clean.length() > room) clean = clean.substring(0, Math.max(0, room));
        changeTo(value.substring(0, from) + clean + value.substring(to));
        cursor = selectionStart = from + clean.length();
    }

    @Override
    public boolean charTyped(char c) {
        if (!isFocused() || !active) return false;
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !active) return false;
        int key = event.key();
        // Ctrl+C, Ctrl+X, Shift selection and Ctrl word jumps are not handled here, though the
        // game's box supports them.
        if (event.hasControlDown() && key == 'A') {
            selectionStart = 0;
            cursor = value.length();
        } else if (event.hasControlDown() && key == 'V') {
            insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
        } else if (key == InputConstants.KEY_BACKSPACE || key == InputConstants.KEY_DELETE) {
            if (cursor == selectionStart) {
                int target = key == InputConstants.KEY_BACKSPACE ? cursor - 1 : cursor + 1;
                if (target < 0 || target > value.length()) return true;
                selectionStart = target;
            }
            insertText("");
        } else if (key == InputConstants.KEY_LEFT || key == InputConstants.KEY_RIGHT) {
            cursor = selectionStart = Math.max(0, Math.min(value.length(), cursor + (key == InputConstants.KEY_LEFT ? -1 : 1)));
        } else if (key == InputConstants.KEY_HOME || key == InputConstants.KEY_END) {
            cursor = selectionStart = key == InputConstants.KEY_HOME ? 0 : value.length();
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x, y, x + width, y + height, 0xFF000000);
        int room = Math.max(1, (width - 8) / Font.CHAR_WIDTH);
        boolean showHint = value.isEmpty() && !isFocused() && hint != null;
        String shown = showHint ? hint.getString() : value.substring(Math.max(0, Math.min(cursor, value.length()) - room + 1));
        // The cursor is always a steady underscore after the text and no selection is highlighted
        // here, while the game blinks the cursor, draws a bar inside the text and highlights the
        // selection.
        g.text(font, font.plainSubstrByWidth(shown, width - 8) + (isFocused() ? "_" : ""), x + 4, y + (height - 8) / 2,
                showHint ? 0xFF707070 : 0xFFE0E0E0, true);
    }
}
