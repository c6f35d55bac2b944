/*
 * Checks MessageCodec, which turns each Message into bytes and back. Every type must round-trip,
 * malformed input must raise IOException, each list cap must hold when encoding and when decoding,
 * and text is clipped and safe with null. Decode failures are fed either as hand-built byte arrays
 * or as valid encodings altered afterwards.
 */
package com.prineto.navidromecraft.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class MessageCodecTest {
    private static final Message.Speaker SPEAKER = new Message.Speaker(1.5, 64, -3.25, 16, Message.Channel.RIGHT, 0.5f);

    @Test
    void everyMessageTypeRoundTrips() throws IOException {
        // Each message here is compared whole with assertEquals after a round trip; StreamData and
        // Cover, which carry byte arrays, are checked field by field after the loop.
        List<Message> messages = List.of(
                new Message.Hello(12, "1.0.0"), new Message.Welcome(12, "plugin 2"),
                new Message.StreamOpen(3, 1500, "Title", "Artist", "Album", 200, "cover", "track", true, List.of(SPEAKER)),
                new Message.StreamLayout(3, List.of(SPEAKER, SPEAKER)), new Message.StreamEnd(3, true),
                new Message.StreamPause(3, true), new Message.Volume(42), new Message.NoiseCancel(true),
                new Message.Control(Message.Action.OPEN_AUDIOMUSE, true), new Message.Stall(9),
                new Message.Seek(90_000, true), new Message.CoverRequest("c", true), new Message.LyricsRequest("t"),
                new Message.Lyrics("t", List.of(new Message.LyricLine(0, "one"), new Message.LyricLine(5000, "two"))),
                new Message.RemoteStatus(true, "Hall", "T", "A", "B", 180, "c", 1234, true, false),
                new Message.PlayingMusic(List.of(new Message.SpeakerBlock(1, -2, 3)), List.of(7, 8)));
        for (Message message : messages) {
            assertEquals(message, MessageCodec.decode(MessageCodec.encode(message)));
        }
        Message.StreamData data = (Message.StreamData) MessageCodec.decode(
                MessageCodec.encode(new Message.StreamData(4, new byte[] {1, 2, 3})));
        assertEquals(4, data.streamId());
        // The payload is compared by content with assertArrayEquals, next to the id.
        assertArrayEquals(new byte[] {1, 2, 3}, data.oggPage());
        Message.Cover cover = (Message.Cover) MessageCodec.decode(
                MessageCodec.encode(new Message.Cover("c", false, new byte[] {9, 8})));
        assertEquals("c", cover.coverId());
        assertArrayEquals(new byte[] {9, 8}, cover.png());
    }

    @Test
    void unknownTypesOrdinalsTrailingAndTruncatedBodiesAreRefused() {
        // An empty array and two short hand-built inputs must each be refused.
        assertThrows(IOException.class, () -> MessageCodec.decode(new byte[0]));
        assertThrows(IOException.class, () -> MessageCodec.decode(new byte[] {99}));
        assertThrows(IOException.class, () -> MessageCodec.decode(new byte[] {9, 12, 0}));
        byte[] layout = MessageCodec.encode(new Message.StreamLayout(1, List.of(SPEAKER)));
        layout[layout.length - 5] = 3; // the speaker's channel byte
        // An ordinal outside the channel enum must be refused rather than mapped.
        assertThrows(IOException.class, () -> MessageCodec.decode(layout));
        byte[] volume = MessageCodec.encode(new Message.Volume(5));
        // One byte too many after a whole Volume, or one byte cut from a Hello, must also throw.
        assertThrows(IOException.class, () -> MessageCodec.decode(Arrays.copyOf(volume, volume.length + 1)));
        byte[] hello = MessageCodec.encode(new Message.Hello(12, "1.0"));
        assertThrows(IOException.class, () -> MessageCodec.decode(Arrays.copyOf(hello, hello.length - 1)));
    }

    @Test
    void capsAreEnforcedOnBothSides() {
        // Each cap is tried one past its limit: encoding throws IllegalArgumentException, and the
        // paired hand-built array must make decoding throw IOException.
        List<Message.Speaker> speakers = Collections.nCopies(Message.MAX_SPEAKERS + 1, SPEAKER);
        assertThrows(IllegalArgumentException.class, () -> MessageCodec.encode(new Message.StreamLayout(1, speakers)));
        assertThrows(IOException.class, () -> MessageCodec.decode(new byte[] {11, 0, 0, 0, 1, 65}));
        List<Message.SpeakerBlock> blocks = Collections.nCopies(Message.MAX_PLAYING_SPEAKERS + 1, new Message.SpeakerBlock(0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> MessageCodec.encode(new Message.PlayingMusic(blocks, List.of())));
        assertThrows(IOException.class, () -> MessageCodec.decode(new byte[] {18, 1, 1}));
        List<Integer> wearers = Collections.nCopies(Message.MAX_LOUD_WEARERS + 1, 1);
        assertThrows(IllegalArgumentException.class, () -> MessageCodec.encode(new Message.PlayingMusic(List.of(), wearers)));
        assertThrows(IOException.class, () -> MessageCodec.decode(new byte[] {18, 0, 0, 1, 1}));
        List<Message.LyricLine> lines = Collections.nCopies(Message.MAX_LYRIC_LINES + 1, new Message.LyricLine(0, ""));
        assertThrows(IllegalArgumentException.class, () -> MessageCodec.encode(new Message.Lyrics("t", lines)));
        assertThrows(IOException.class, () -> MessageCodec.decode(new byte[] {16, 0, 1, 't', 3, (byte) 0xE9}));
    }

    @Test
    void longTextIsClippedAndNullSentAsEmpty() throws IOException {
        // The 250-character title comes back as its first MAX_TEXT characters, and the null artist
        // comes back as an empty string.
        String title = "x".repeat(250);
        Message.StreamOpen open = (Message.StreamOpen) MessageCodec.decode(MessageCodec.encode(
                new Message.StreamOpen(1, 0, title, null, "", 0, "", "", false, List.of())));
        assertEquals(title.substring(0, MessageCodec.MAX_TEXT), open.title());
        assertEquals("", open.artist());
    }
}
