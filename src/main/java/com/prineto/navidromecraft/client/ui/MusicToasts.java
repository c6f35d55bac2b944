/*
 * Mirrors the heard track's label into a field others can read, and toasts once per track: each
 * call to tick shows the toast only when the heard track id differs from the last one toasted.
 */
package com.prineto.navidromecraft.client.ui;

import com.prineto.navidromecraft.client.audio.StreamManager;

import net.minecraft.client.Minecraft;

/**
 * Keeps the heard track's label and shows the now-playing toast whenever
 * the heard track changes.
 */
public final class MusicToasts {
    /**
     * volatile, so label() sees the latest write from any thread.
     */
    private static volatile String label;
    private static String toastedTrackId;

    private MusicToasts() {}

    /** The heard track's label, or null when nothing is heard. */
    public static String label() {
        return label;
    }

    /** Update the label and toast a newly heard track. */
    public static void tick(Minecraft client, StreamManager streams) {
        var heard = streams.heardTrack();
        label = heard == null ? null : heard.label();
        if (heard == null) {
            // Clearing the id makes the same track toast again when it is next heard after
            // silence.
            toastedTrackId = null;
            return;
        }
        if (!heard.trackId().equals(toastedTrackId)) {
            toastedTrackId = heard.trackId();
            client.gui.toastManager().showNowPlayingToast();
        }
    }
}
