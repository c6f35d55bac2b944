/*
 * Checks how OpusPageDecoder trims decoded audio. Each case feeds a first page that carries an
 * OpusHead header, then one page of 25 fixture packets, and counts frames by dividing the sample
 * array length by the output channel count. Refused channel layouts surface as an IOException from
 * the header page.
 */
package com.prineto.navidromecraft.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.prineto.navidromecraft.protocol.OggFixture;
import com.prineto.navidromecraft.protocol.OggPage;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class OpusPageDecoderTest {
    /** Half a second of stereo audio: 25 packets of 960 frames. */
    private static final byte[][] AUDIO = OggFixture.packets(25, 2).toArray(byte[][]::new);

    /**
     * The header page goes first so the decoder knows channels and pre-skip; for example 48,000
     * interleaved stereo samples over 2 channels count as 24,000 frames.
     */
    private static int decodedFrames(OpusPageDecoder decoder, int preSkip, int flags, long granule) throws Exception {
        decoder.decode(OggPage.parse(OggFixture.page(OggFixture.FIRST, 0, OggFixture.opusHead(2, preSkip, 0))));
        return decoder.decode(OggPage.parse(OggFixture.page(flags, granule, AUDIO))).length / decoder.outputChannels();
    }

    @Test
    void preSkipStartFrameAndTheLastPagesGranuleTrimTheAudio() throws Exception {
        // 24,000 frames less a pre-skip of 312 leave 23,688. A start frame of 4,800 removes that
        // many. A last page with granule 20,000 cuts the output to 20,000. The mono flag folds the
        // output to one channel and keeps all 24,000 frames.
        assertEquals(24_000 - 312, decodedFrames(new OpusPageDecoder(0, false), 312, 0, 24_000));
        assertEquals(24_000 - 4_800, decodedFrames(new OpusPageDecoder(4_800, false), 0, 0, 24_000));
        assertEquals(20_000, decodedFrames(new OpusPageDecoder(0, false), 0, OggFixture.LAST, 20_000));
        OpusPageDecoder mono = new OpusPageDecoder(0, true);
        assertEquals(24_000, decodedFrames(mono, 0, 0, 24_000));
        assertEquals(1, mono.outputChannels());
    }

    @Test
    void layoutsOtherThanMonoOrStereoFamilyZeroAreRefused() {
        // Three channels are refused, and so are two channels with mapping family 1 instead of 0.
        assertThrows(IOException.class, () -> new OpusPageDecoder(0, false).decode(
                OggPage.parse(OggFixture.page(OggFixture.FIRST, 0, OggFixture.opusHead(3, 0, 0)))));
        assertThrows(IOException.class, () -> new OpusPageDecoder(0, false).decode(
                OggPage.parse(OggFixture.page(OggFixture.FIRST, 0, OggFixture.opusHead(2, 0, 1)))));
    }
}
