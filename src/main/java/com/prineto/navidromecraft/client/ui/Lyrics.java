/*
 * Keeps timestamped lyric lines for at most 50 tracks and drops the least recently read one first.
 * line() sends the server one LyricsRequest for a track it does not hold and returns null until
 * accept() stores the answer. Later calls look up the line with a binary search on the start
 * times; reset() forgets both the cache and the outstanding requests.
 */
package com.prineto.navidromecraft.client.ui;

import com.prineto.navidromecraft.client.net.ProtocolPayload;
import com.prineto.navidromecraft.protocol.Message;
import com.prineto.navidromecraft.protocol.MessageCodec;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Lyrics cache: lyrics are requested from the server for a track on the first
 * miss in line() and stored when the answer arrives in accept().
 */
public final class Lyrics {
    /** Tracks held at most. */
    private static final int MAX_TRACKS = 50;

    // Access-ordered, so the least recently used track drops out first.
    private final Map<String, List<Message.LyricLine>> tracks =
            new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, List<Message.LyricLine>> eldest) {
                return size() > MAX_TRACKS;
            }
        };
    /**
     * Tracks with a request in flight, so repeated misses during playback send only one request.
     */
    private final Set<String> requested = new HashSet<>();

    /** The lyric line for trackId at positionMillis, fetching on first miss; null = none cached. */
    public String line(final String trackId, final long positionMillis) {
        if (trackId == null || trackId.isEmpty()) {
            return null;
        }
        final List<Message.LyricLine> lines = tracks.get(trackId);
        if (lines == null) {
            // add() returns false for a track already in the set, so the request is skipped.
            if (requested.add(trackId) && ClientPlayNetworking.canSend(ProtocolPayload.TYPE)) {
                ClientPlayNetworking.send(new ProtocolPayload(
                        MessageCodec.encode(new Message.LyricsRequest(trackId))));
            }
            return null;
        }
        if (lines.isEmpty()) {
            return null;
        }
        return at(lines, positionMillis);
    }

    /** The line live at positionMillis: the greatest stamp at or before it. */
    static String at(final List<Message.LyricLine> lines, final long positionMillis) {
        // Requires lines sorted by startMillis. With stamps 0, 5000 and 9000, position 7000 finds
        // index 1; position 9000 finds index 2.
        int low = 0;
        int high = lines.size() - 1;
        int found = -1;
        while (low <= high) {
            final int middle = (low + high) >>> 1;
            if (lines.get(middle).startMillis() <= positionMillis) {
                found = middle;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        // Before the first stamp there is no line yet: a blank.
        return found < 0 ? "" : lines.get(found).text();
    }

    public void accept(final Message.Lyrics lyrics) {
        // An empty list is cached too, so a track without lyrics is not requested again.
        tracks.put(lyrics.trackId(), lyrics.lines());
        // The entry is removed after storing, so a track evicted later can be requested again.
        requested.remove(lyrics.trackId());
    }

    /**
     * Clears both the cache and the outstanding requests, so every track is fetched afresh.
     */
    public void reset() {
        tracks.clear();
        requested.clear();
    }
}
