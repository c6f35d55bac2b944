/*
 * Declares every message the client and server exchange, as a sealed interface whose records carry
 * the decoded fields, together with the caps and sizes both sides share. MessageCodec turns each
 * record into bytes and back, and because the hierarchy is sealed its switch must name every type.
 * The caps here are checked on both the encode and decode paths. Lists held by records are copied
 * at construction, so a message cannot change after it is built, and the ordinal order of the
 * enums is their wire encoding.
 */
package com.prineto.navidromecraft.protocol;

import java.util.List;

/**
 * The NavidromeCraft wire protocol, version {@value Protocol#VERSION}, one sealed message type per payload type byte. {@link MessageCodec}
 * serializes these to the bodies carried by the {@code navidromecraft:main} custom payload.
 */
public sealed interface Message {

    // --- Session lifecycle ---

    /** Client->server greeting carrying the protocol and mod versions. */
    record Hello(int protocolVersion, String modVersion) implements Message {}

    /** Server->client reply to the Hello carrying the protocol and plugin versions. */
    record Welcome(int protocolVersion, String pluginVersion) implements Message {}

    // --- Audio stream data ---

    /**
     * Announces a new stream with its start position and track metadata. When {@code speakers} is non-empty the stream is played
     * positionally from those speakers; otherwise it is played without positioning.
     */
    record StreamOpen(int streamId, long positionMillis, String title, String artist, String album, int durationSeconds, String coverId,
                      String trackId, boolean bleed, List<Speaker> speakers) implements Message {
        public StreamOpen {
            // List.copyOf gives an unmodifiable copy and throws NullPointerException for a null
            // list or a null element, so every StreamOpen has a non-null, fixed speaker list.
            speakers = List.copyOf(speakers);
        }

        /** True when the stream has speakers to be played from. */
        public boolean positional() {
            // An empty speaker list, which decoding yields when the count byte is 0, means the
            // stream plays unpositioned.
            return !speakers.isEmpty();
        }
    }

    /** Whether one speaker's audio goes to both ears, only the left ear, or only the right ear. */
    enum Channel {BOTH, LEFT, RIGHT}

    /** One spatialized speaker: its position, its reach {@code radius}, its {@code channel} and its {@code volume}. */
    record Speaker(double x, double y, double z, float radius, Channel channel, float volume) {}

    /** Replaces an already-open stream's speakers. */
    record StreamLayout(int streamId, List<Speaker> speakers) implements Message {
        public StreamLayout {
            // Same copying rule as StreamOpen, so a layout cannot be altered after it is handed to
            // other code.
            speakers = List.copyOf(speakers);
        }
    }

    /** Ogg page data of encoded audio for a stream. */
    record StreamData(int streamId, byte[] oggPage) implements Message {}

    /** The server finished feeding this stream. */
    record StreamEnd(int streamId, boolean immediate) implements Message {}

    /** Pauses or resumes a stream without ending it. */
    record StreamPause(int streamId, boolean paused) implements Message {}

    /** Server->client: set the mod's music volume in percent. */
    record Volume(int percent) implements Message {}

    /** Server->client: turn noise cancelling on or off. */
    record NoiseCancel(boolean enabled) implements Message {}

    // --- Player-issued controls ---

    /** A player control action. */
    enum Action {
        /**
         * Constants are sent by ordinal, so reordering them or inserting one before the end
         * changes which action a peer decodes. Only appending keeps the existing byte values.
         */
        PLAY_PAUSE, PLAY, PAUSE, NEXT, PREVIOUS, STOP, VOLUME_UP, VOLUME_DOWN, NOISE_CANCEL, OPEN_PANEL, FAVOURITE, OPEN_AUDIOMUSE
    }

    /** Client->server: perform this action; {@code remote} targets the remote-controlled session. */
    record Control(Action action, boolean remote) implements Message {}

    /** Client->server: playback of this stream stalled. */
    record Stall(int streamId) implements Message {}

    /** Client->server: seek playback to this position; {@code remote} targets the remote-controlled session. */
    record Seek(long positionMillis, boolean remote) implements Message {}

    // --- State passed back to the client ---

    /**
     * Server->client: the state of a remote-controlled session. {@code label} names the session, {@code playing} and {@code paused}
     * describe its playback. {@code NONE} describes no remote session.
     */
    record RemoteStatus(boolean present, String label,
                        String title, String artist, String album,
                        int durationSeconds, String coverId, long positionMillis,
                        boolean playing, boolean paused) implements Message {
        /**
         * Shared instance describing no remote session: present is false, every text is empty and
         * every number zero, so readers can use its fields without null checks.
         */
        public static final RemoteStatus NONE =
                new RemoteStatus(false, "", "", "", "", 0, "",
                        0L, false, false);
    }

    // --- Positional music ---

    /** The speaker blocks currently playing music and the entity ids of loud headphone wearers. */
    record PlayingMusic(List<SpeakerBlock> speakers, List<Integer> loudWearers) implements Message {
        public PlayingMusic {
            // Both lists are copied. The MAX_PLAYING_SPEAKERS and MAX_LOUD_WEARERS caps are not
            // checked here but when the codec encodes or decodes.
            speakers = List.copyOf(speakers);
            loudWearers = List.copyOf(loudWearers);
        }
    }

    /** Block position of a speaker playing music. */
    record SpeakerBlock(int x, int y, int z) {}

    // --- Cover art ---

    /** Client->server: please send me this cover in the requested size. */
    record CoverRequest(String coverId, boolean large) implements Message {}

    /** Server->client: the requested cover as PNG bytes. */
    record Cover(String coverId, boolean large, byte[] png) implements Message {}

    // --- Lyrics ----

    /** Client->server: please send me this track's lyrics. */
    record LyricsRequest(String trackId) implements Message {}

    /** One timed line of text at the given offset (in ms) from the start of the track. */
    record LyricLine(int startMillis, String text) {}

    /**
     * Server->client: a track's lyric lines.
     *
     * @param trackId
     *              The track id.
     */
    record Lyrics(String trackId, List<LyricLine> lines) implements Message {
        public Lyrics {
            // Copied like the other list fields. The MAX_LYRIC_LINES cap is enforced only by the
            // codec, so a larger Lyrics can be built but not encoded.
            lines = List.copyOf(lines);
        }
    }

    /** Cap on spatialized speakers per stream. */
    int MAX_SPEAKERS = 64;

    /** Cap on speakers one {@link PlayingMusic} may carry, keeping its payload bounded. */
    int MAX_PLAYING_SPEAKERS = 256;

    /** Cap on loud headphone wearers one {@link PlayingMusic} may carry - see {@link #MAX_PLAYING_SPEAKERS}. */
    int MAX_LOUD_WEARERS = 256;

    /** Reach, in blocks, of playing music. */
    int PLAYING_MUSIC_REACH = 128;

    /** Cap on lyric lines per message. */
    int MAX_LYRIC_LINES = 1000;

    /** Edge length of small cover art. */
    int COVER_SIZE = 64;

    /** Edge length of large cover art. */
    int COVER_LARGE_SIZE = 256;

    /** Prefix marking a cover id. */
    String COVER_MARKER = "navidromecraft:cover/";

    /** Prefix of icon item model ids. */
    String ICON_MODEL_PREFIX = "navidromecraft:icon/";
}
