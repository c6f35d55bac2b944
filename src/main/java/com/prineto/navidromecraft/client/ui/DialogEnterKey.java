/*
 * After any dialog screen is initialised, attaches a key listener that turns Enter into a press of
 * the first active, visible Button among the screen's children, but only while the client can send
 * the mod's payload type.
 */
package com.prineto.navidromecraft.client.ui;

import com.prineto.navidromecraft.client.net.ProtocolPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.dialog.DialogScreen;

/**
 * Enter (and NumpadEnter) presses a dialog's first active, visible button
 * while the server accepts our payload.
 */
public final class DialogEnterKey {

    private DialogEnterKey() {}

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof DialogScreen<?>)) return;
            ScreenKeyboardEvents.allowKeyPress(screen).register((dialog, event) -> {
                boolean confirm = event.key() == 257 || event.key() == 335; // Enter / NumpadEnter
                if (confirm && ClientPlayNetworking.canSend(ProtocolPayload.TYPE)) {
                    for (GuiEventListener child : dialog.children()) {
                        if (child instanceof Button button && button.active && button.visible) {
                            button.onPress(event);
                            // Returning false vetoes the key press, so the dialog's own handling
                            // never sees this Enter after the button has fired; children are
                            // scanned in list order.
                            return false;
                        }
                    }
                    // With no eligible button, the press passes through to the screen's normal key
                    // handling.
                    return true;
                }
                return true;
            });
        });
    }
}
