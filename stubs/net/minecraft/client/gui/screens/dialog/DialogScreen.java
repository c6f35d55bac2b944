// Stand-in for the game's dialog screen.
package net.minecraft.client.gui.screens.dialog;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

public class DialogScreen<T> extends Screen {
    /** Adds a button to the dialog (host side). */
    public Button addButton(Button button) {
        addRenderableWidget(button);
        return button;
    }
}
