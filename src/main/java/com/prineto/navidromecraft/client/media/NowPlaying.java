package com.prineto.navidromecraft.client.media;

/** Snapshot of what the player should claim to be playing. */
public record NowPlaying(String title, String artist, String album, int durationSeconds,
        boolean paused) {
}
