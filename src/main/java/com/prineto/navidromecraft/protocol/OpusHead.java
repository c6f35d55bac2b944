/*
 * Recognizes the two Ogg-Opus header packets by their 8-byte magic prefixes and reads the
 * identification header's fields from fixed offsets. isHead and isTags let a caller classify
 * packets before calling parse, and parse repeats the magic check itself.
 */
package com.prineto.navidromecraft.protocol;

import java.io.IOException;

/**
 * The identification header that opens an Ogg-Opus stream.
 *
 * <p>{@code OpusHead} describes the channel count, the pre-skip (the count of
 * leading samples the decoder emits but the player must hide) and the channel
 * mapping family.
 */
public record OpusHead(int channels, int preSkip, int mappingFamily) {

    private static final byte[] HEAD_MAGIC = {'O', 'p', 'u', 's', 'H', 'e', 'a', 'd'};
    private static final byte[] TAGS_MAGIC = {'O', 'p', 'u', 's', 'T', 'a', 'g', 's'};

    /** True when the packet is an OpusHead identification packet. */
    public static boolean isHead(byte[] packet) {
        return startsWith(packet, HEAD_MAGIC);
    }

    /** True when the packet is an OpusTags comment packet. */
    public static boolean isTags(byte[] packet) {
        return startsWith(packet, TAGS_MAGIC);
    }

    /** Parses an OpusHead packet. */
    public static OpusHead parse(byte[] packet) throws IOException {
        // 19 bytes reach the mapping family at index 18, the last field read.
        if (!isHead(packet) || packet.length < 19) {
            throw new IOException("Not an OpusHead packet");
        }
        int version = packet[8] & 0xFF;
        // Only major version 0 (upper nibble) is accepted.
        if ((version & 0xF0) != 0) {
            throw new IOException("Unsupported OpusHead version " + version);
        }
        int channels = packet[9] & 0xFF;
        // Pre-skip is little-endian on the wire.
        int preSkip = (packet[10] & 0xFF) | ((packet[11] & 0xFF) << 8);
        int mappingFamily = packet[18] & 0xFF;
        return new OpusHead(channels, preSkip, mappingFamily);
    }

    private static boolean startsWith(byte[] packet, byte[] magic) {
        // A packet shorter than the magic cannot match and is rejected without reading past its
        // end.
        if (packet.length < magic.length) {
            return false;
        }
        for (int i = 0; i < magic.length; i++) {
            if (packet[i] != magic[i]) {
                return false;
            }
        }
        return true;
    }
}
