// Stand-in for the game's toast manager: counts the now-playing toasts shown.
package net.minecraft.client.gui.components.toasts;

import java.util.concurrent.atomic.AtomicInteger;

public final class ToastManager {
    private final AtomicInteger nowPlaying = new AtomicInteger();

    public void showNowPlayingToast() {
        nowPlaying.incrementAndGet();
    }

    /** How many now-playing toasts were shown (host side). */
    public int nowPlayingToasts() {
        return nowPlaying.get();
    }
}
