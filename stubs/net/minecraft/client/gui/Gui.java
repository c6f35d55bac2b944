// Stand-in for the game's in-game GUI: its toasts and subtitle overlay.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.SubtitleOverlay;
import net.minecraft.client.gui.components.toasts.ToastManager;

public final class Gui {
    private final ToastManager toasts = new ToastManager();
    private final SubtitleOverlay subtitles = new SubtitleOverlay();

    public ToastManager toastManager() {
        return toasts;
    }

    public SubtitleOverlay subtitleOverlay() {
        return subtitles;
    }
}
