// Stand-in for the game's text component: plain text only.
package net.minecraft.network.chat;

public final class Component {
    private static final Component EMPTY = new Component("");
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public static Component empty() {
        return EMPTY;
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        // This gives bare text, whereas the game's toString gives a debug form.
        return text;
    }
}
