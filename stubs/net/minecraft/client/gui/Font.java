// Stand-in for the game font: every glyph is 6 pixels wide, rows 9 high, words wrapped on spaces.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class Font {
    public static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * GLYPH_WIDTH;
    }

    public int width(FormattedCharSequence text) {
        return width(text.toString());
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width / GLYPH_WIDTH)));
    }

    /** Rows no wider than the width, broken between words where one fits. */
    public List<FormattedCharSequence> split(Component text, int width) {
        List<FormattedCharSequence> rows = new ArrayList<>();
        int perRow = Math.max(1, width / GLYPH_WIDTH);
        String rest = text.getString();
        while (!rest.isEmpty()) {
            int cut = rest.length() <= perRow ? rest.length() : rest.lastIndexOf(' ', perRow);
            if (cut <= 0) cut = Math.min(perRow, rest.length());
            rows.add(FormattedCharSequence.forward(rest.substring(0, cut).strip()));
            rest = rest.substring(cut).stripLeading();
        }
        return rows;
    }
}
