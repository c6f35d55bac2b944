/*
 * Tests the Ogg page reader, the page parser, the packet assembler and the OpusHead parser against
 * pages built by OggFixture. The reader test feeds two pages joined into one stream. It expects
 * each page back in order, then null at end of stream, and it expects truncated or corrupted input
 * to be refused. The assembler test splits one packet across two pages, then feeds the second page
 * alone to a fresh assembler.
 */
package com.prineto.navidromecraft.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class OggTest {
    /**
     * An array of the given length with every byte set to the low eight bits of value.
     */
    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    @Test
    void theReaderReturnsEachPageThenNullAndRefusesBrokenStreams() throws IOException {
        byte[] first = OggFixture.page(OggFixture.FIRST, 0, new byte[] {1, 2});
        byte[] second = OggFixture.page(OggFixture.LAST, 72_000, new byte[] {3});
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.writeBytes(first);
        both.writeBytes(second);
        OggPageReader reader = new OggPageReader(new ByteArrayInputStream(both.toByteArray()));
        assertArrayEquals(first, reader.next().raw());
        OggPage last = reader.next();
        assertTrue(last.lastPage());
        // 72,000 granules come out as 1500 ms, which is 48 granules per millisecond.
        assertEquals(1500, Protocol.granuleToMillis(last.granulePosition()));
        // After the last page the reader reports end of stream with null rather than throwing.
        assertNull(reader.next());

        // Cutting the page to 10 bytes, to exactly HEADER_SIZE bytes, or to one byte short of the
        // whole page must end in EOFException, never a partial page.
        for (int cut : new int[] {10, OggPage.HEADER_SIZE, first.length - 1}) {
            byte[] truncated = Arrays.copyOf(first, cut);
            assertThrows(EOFException.class, () -> new OggPageReader(new ByteArrayInputStream(truncated)).next());
        }
        byte[] wrong = first.clone();
        // Overwriting the first byte breaks the page's leading capture pattern, so both the reader
        // and parse must refuse it.
        wrong[0] = 'X';
        assertThrows(IOException.class, () -> new OggPageReader(new ByteArrayInputStream(wrong)).next());
        assertThrows(IOException.class, () -> OggPage.parse(wrong));
        // parse needs an array that holds exactly one page, so one extra or one missing byte is
        // refused.
        assertThrows(IOException.class, () -> OggPage.parse(Arrays.copyOf(first, first.length + 1)));
        assertThrows(IOException.class, () -> OggPage.parse(Arrays.copyOf(first, first.length - 1)));
    }

    @Test
    void packetsAreJoinedAcrossPagesAndAContinuationWithNoStartIsSkipped() throws IOException {
        OggPacketAssembler assembler = new OggPacketAssembler();
        // A lacing value of 255 means the packet runs on past this page, so the first accept
        // yields nothing.
        byte[] start = OggFixture.page(0, -1, new int[] {255}, filled(255, 1));
        // Header type 0x01 marks a continuation. Lacing 10 finishes the carried packet (255 + 10 =
        // 265 bytes), and lacing 3 is a whole second packet.
        byte[] rest = OggFixture.page(0x01, 100, new int[] {10, 3}, filled(13, 2));
        assertEquals(List.of(), assembler.accept(OggPage.parse(start)));
        List<byte[]> packets = assembler.accept(OggPage.parse(rest));
        assertEquals(2, packets.size());
        assertEquals(265, packets.get(0).length);
        assertArrayEquals(filled(3, 2), packets.get(1));

        // A fresh assembler has no start to join the continuation to, so it drops the 10-byte tail
        // and keeps only the 3-byte packet.
        List<byte[]> orphan = new OggPacketAssembler().accept(OggPage.parse(rest));
        assertEquals(1, orphan.size());
        assertArrayEquals(filled(3, 2), orphan.get(0));
    }

    @Test
    void opusHeadReadsItsFieldsAndRefusesOthers() throws IOException {
        assertEquals(new OpusHead(2, 312, 0), OpusHead.parse(OggFixture.opusHead(2, 312, 0)));
        byte[] version = OggFixture.opusHead(2, 312, 0);
        // Offset 8 is the version field after the eight-byte magic, and a version of 0x10 must be
        // refused.
        version[8] = 0x10;
        assertThrows(IOException.class, () -> OpusHead.parse(version));
        // A header cut to 18 bytes is too short and must be refused.
        assertThrows(IOException.class, () -> OpusHead.parse(Arrays.copyOf(OggFixture.opusHead(2, 0, 0), 18)));
        assertTrue(OpusHead.isTags("OpusTags".getBytes()));
    }
}
