// Stand-in for the game's formatted text row: plain text only.
package net.minecraft.util;

public final class FormattedCharSequence {
    public static final FormattedCharSequence EMPTY = new FormattedCharSequence("");
    private final String text;

    private FormattedCharSequence(String text) {
        this.text = text;
    }

    public static FormattedCharSequence forward(String text) {
        return new FormattedCharSequence(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
