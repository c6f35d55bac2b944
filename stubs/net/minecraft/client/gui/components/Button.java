// Stand-in for a GUI button.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.InputWithModifiers;

/**
 * Unlike the game's Button, has no position, size or label.
 */
public class Button implements GuiEventListener {
    public boolean active = true;
    public boolean visible = true;
    private final OnPress onPress;

    public Button(OnPress onPress) {
        this.onPress = onPress;
    }

    public void onPress(InputWithModifiers input) {
        onPress.onPress(this);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }
}
