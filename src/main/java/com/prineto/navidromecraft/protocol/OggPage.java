/*
 * Wraps one Ogg page's bytes and reads its header fields in place. The type flags are at byte 5,
 * the granule at bytes 6 to 13 and the segment count at byte 26. The lacing table follows the
 * 27-byte header, and the body follows the table. parse checks that a buffer holds exactly one
 * page, while checkHeader and granule are shared with OggPageReader, which builds pages from a
 * stream.
 */
package com.prineto.navidromecraft.protocol;

import java.io.IOException;

/**
 * One complete Ogg page: the 27-byte header, its lacing table, and its payload. {@link #raw} is the page exactly as it arrived.
 * The page CRC rides inside {@link #raw} but is not checked here.
 */
public record OggPage(int headerType, long granulePosition, int segmentCount, byte[] raw) {

    /**
     * With 255 lacing entries of 255 each, MAX_SIZE is 27 + 255 + 65025 = 65307 bytes.
     */
    public static final int HEADER_SIZE = 27;
    /** Bytes in a page with a full lacing table and a maximal payload (255*255). */
    public static final int MAX_SIZE = HEADER_SIZE + 255 + 255 * 255;

    /** Header type flag: this page's first segment continues a packet begun on an earlier page. */
    private static final int FLAG_CONTINUED = 0x01;
    /** Header type flag: this is the last page of the stream. */
    private static final int FLAG_LAST = 0x04;

    /** True when this page continues a packet from an earlier page. */
    public boolean continuesPacket() {
        return (headerType & FLAG_CONTINUED) != 0;
    }

    public boolean lastPage() {
        return (headerType & FLAG_LAST) != 0;
    }

    /** Offset of the payload within {@link #raw}. */
    public int bodyOffset() {
        // The body starts after the header and one lacing byte per segment, so a page of 3
        // segments has its body at offset 30.
        return HEADER_SIZE + segmentCount;
    }

    /** One entry of the lacing table, 0..255. */
    public int lacing(int index) {
        // Valid for index 0..segmentCount-1. The mask turns the signed byte into 0..255.
        return raw[HEADER_SIZE + index] & 0xFF;
    }

    /** Parses one complete page from an exact-length buffer. */
    public static OggPage parse(byte[] raw) throws IOException {
        // Checked first because checkHeader reads byte 26.
        if (raw.length < HEADER_SIZE) {
            throw new IOException("Ogg page shorter than its header");
        }
        int segments = checkHeader(raw);
        int expectedLength = HEADER_SIZE + segments;
        if (raw.length < expectedLength) {
            throw new IOException("Ogg page shorter than its lacing table");
        }
        for (int i = 0; i < segments; i++) {
            expectedLength += raw[HEADER_SIZE + i] & 0xFF;
        }
        // The length must match exactly, so a buffer with extra bytes after the body is refused as
        // well as a short one.
        if (raw.length != expectedLength) {
            throw new IOException("Ogg page length " + raw.length + " does not match lacing " + expectedLength);
        }
        return new OggPage(raw[5] & 0xFF, granule(raw), segments, raw);
    }

    /**
     * Validate the capture pattern/version and extract the segment count from a 27-byte page header.
     */
    static int checkHeader(byte[] header) throws IOException {
        if (header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
            throw new IOException("Missing OggS capture pattern");
        }
        if (header[4] != 0) {
            throw new IOException("Unsupported Ogg stream structure version " + header[4]);
        }
        return header[26] & 0xFF;
    }

    /** The page's 64-bit little-endian granule position. */
    static long granule(byte[] header) {
        long value = 0;
        // Starting from byte 13 and shifting each earlier byte in below it leaves byte 6 as the
        // lowest 8 bits.
        for (int i = 7; i >= 0; i--) {
            value = (value << 8) | (header[6 + i] & 0xFFL);
        }
        return value;
    }
}
