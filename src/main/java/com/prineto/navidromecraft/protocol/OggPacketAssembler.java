/*
 * Turns the segments of successive Ogg pages into whole packets, carrying a partly built packet
 * across page boundaries in partial. The pages of one stream must be fed in order to a single
 * instance. A continuation page with nothing held is skipped up to its first packet end, and a
 * fresh page that arrives mid-packet discards the unfinished bytes.
 */
package com.prineto.navidromecraft.protocol;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reassembles logical Ogg packet bodies from successive pages.
 *
 * <p>An Ogg packet can span pages via lacing; a segment whose lacing value
 * is below 255 marks the end of one logical packet.
 */
public final class OggPacketAssembler {

    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
    private boolean building;

    /**
     * Consume one page's Ogg-layer body and return the packets completed;
     * Pages may contain zero, one, or several completions.
     */
    public List<byte[]> accept(OggPage page) {
        List<byte[]> packets = new ArrayList<>();
        // Set when the page opens with the tail of a packet whose start was never seen. Those
        // segments are stepped over, not collected.
        boolean skipping = false;

        if (page.continuesPacket()) {
            // No prior partial.
            // This page's leading continuation belongs to a packet belonging to earlier data we never held
            skipping = !building;
        } else if (building) {
            // A fresh packet should never begin while one is being built
            // Assume the earlier packet was truncated
            partial.reset();
            building = false;
        }

        byte[] raw = page.raw();
        int offset = page.bodyOffset();
        for (int i = 0; i < page.segmentCount(); i++) {
            int length = page.lacing(i);
            if (!skipping) {
                partial.write(raw, offset, length);
                building = true;
            }
            offset += length;
            // A lacing value under 255 ends a packet, so segments 255, 255, 10 give one packet of
            // 520 bytes. A page ending on 255 leaves building true so the next page continues it.
            if (length < 255) {
                if (skipping) {
                    skipping = false;
                } else {
                    packets.add(partial.toByteArray());
                    partial.reset();
                    building = false;
                }
            }
        }
        return packets;
    }
}
