/*
 * Pulls one page at a time from a stream. It reads the fixed header, then the lacing table whose
 * length the header gives, then a body sized by summing the lacing values. All three are copied
 * into one raw buffer laid out as OggPage expects. The stream is read strictly in sequence, so any
 * failure leaves it mid-page.
 */
package com.prineto.navidromecraft.protocol;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads successive pages from an Ogg byte stream.
 */
public final class OggPageReader {

    private final InputStream in;

    public OggPageReader(InputStream in) {
        this.in = in;
    }

    /** Reads the next page, or {@code null} only when the stream ends exactly between pages. */
    public OggPage next() throws IOException {
        byte[] header = new byte[OggPage.HEADER_SIZE];
        // readNBytes blocks until the header is full or the stream ends, so a short count can only
        // mean end of stream.
        int headerBytesRead = in.readNBytes(header, 0, header.length);
        if (headerBytesRead == 0) {
            return null; // clean end of stream, between pages.
        }
        if (headerBytesRead < header.length) {
            throw new EOFException("Stream ended inside an Ogg page header");
        }
        int segments = OggPage.checkHeader(header);

        byte[] lacing = new byte[segments];
        if (in.readNBytes(lacing, 0, segments) < segments) {
            throw new EOFException("Stream ended inside an Ogg lacing table");
        }
        int bodyLength = 0;
        for (byte value : lacing) {
            bodyLength += value & 0xFF;
        }

        byte[] raw = new byte[OggPage.HEADER_SIZE + segments + bodyLength];
        System.arraycopy(header, 0, raw, 0, header.length);
        System.arraycopy(lacing, 0, raw, header.length, segments);
        int bodyOffset = header.length + segments;
        if (in.readNBytes(raw, bodyOffset, bodyLength) < bodyLength) {
            throw new EOFException("Stream ended inside an Ogg page body");
        }
        return new OggPage(header[5] & 0xFF, OggPage.granule(header), segments, raw);
    }
}
