// Stand-in for the game's now-playing toast and its two static text lookups.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public final class NowPlayingToast {
    private NowPlayingToast() {}

    /** The game's own music track, none in the stand-in. */
    public static String getCurrentSongName() {
        return null;
    }

    public static Component getNowPlayingString(String key) {
        return Component.literal(key == null ? "" : key);
    }
}
