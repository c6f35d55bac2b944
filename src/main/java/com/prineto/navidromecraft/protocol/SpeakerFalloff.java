/*
 * Maps a listener's distance to a speaker gain: 1 inside a fifth of the radius, then a squared
 * fade down to 0 at the radius.
 */
package com.prineto.navidromecraft.protocol;

/**
 * Distance-to-gain mapping for speaker audio.
 *
 * <p>Full volume across a near "mic range" out to {@link #FULL_VOLUME_FRACTION} of the radius,
 * then a fall to silence at the radius shaped by {@link #FADE_EXPONENT}.
 *
 * <p>Kept OpenAL-free so it is unit-testable headlessly.
 */
public final class SpeakerFalloff {

    /** Blocks from the speaker, as a fraction of its radius, that play at full volume. */
    public static final double FULL_VOLUME_FRACTION = 0.2;

    /** Shape of the fade to silence past the mic range: larger = steeper. */
    public static final double FADE_EXPONENT = 2.0;

    private SpeakerFalloff() {}

    /**
     * Gain in [0, 1] for a listener at the given distance from a speaker of the given audible
     * radius.
     */
    public static float gain(final double distance, final float radius) {
        // A zero or negative radius is silent at every distance.
        if (radius <= 0) {
            return 0f;
        }
        final double inner = radius * FULL_VOLUME_FRACTION;
        if (distance <= inner) {
            return 1f;
        }
        if (distance >= radius) {
            return 0f;
        }
        // Past the two early returns, t lies strictly between 0 and 1; e.g. radius 10 gives inner
        // 2, so distance 6 gives t 0.5 and gain 0.25.
        final double t = (distance - inner) / (radius - inner);
        return (float) Math.pow(1.0 - t, FADE_EXPONENT);
    }
}
