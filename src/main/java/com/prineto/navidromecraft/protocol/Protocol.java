/*
 * Holds the channel id and protocol version both sides agree on, plus the conversion from granule
 * position to time for Opus streams.
 */
package com.prineto.navidromecraft.protocol;

public final class Protocol {

    public static final String CHANNEL_NAMESPACE = "navidromecraft";
    public static final String CHANNEL_PATH = "main";
    public static final String CHANNEL = CHANNEL_NAMESPACE + ":" + CHANNEL_PATH;

    /** The wire version advertised in {@code Hello}/{@code Welcome}. */
    public static final int VERSION = 12;

    /** Sample rate of Opus granule positions. */
    public static final int SAMPLE_RATE = 48_000;

    private Protocol() {}

    /** Converts an Ogg-Opus granule position into milliseconds. */
    public static long granuleToMillis(long granule) {
        // Multiplying before dividing keeps sub-second precision: a granule of 72000 gives
        // 72000000 / 48000 = 1500 ms.
        return granule * 1000L / SAMPLE_RATE;
    }
}
