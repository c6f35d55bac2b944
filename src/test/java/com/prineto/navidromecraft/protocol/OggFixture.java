/*
 * Builds Ogg pages of Opus audio for tests. stream assembles a whole stream: an OpusHead packet on
 * the first page, a tags packet on the second, then tone packets encoded by Concentus, 25 to a
 * page. Every page passes through the lacing-aware page builders.
 */
package com.prineto.navidromecraft.protocol;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Ogg pages for tests, with Opus audio from Concentus's own encoder (CRC left at zero). */
public final class OggFixture {
    public static final int PRE_SKIP = 312;
    public static final int FIRST = 0x02;
    public static final int LAST = 0x04;
    private static final int FRAME = 960;
    private static final int PACKETS_PER_PAGE = 25;

    private OggFixture() {}

    /** One page with this lacing table and body. */
    public static byte[] page(int flags, long granule, int[] lacing, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // After the capture pattern come version 0 and the flag byte, then the granule low byte
        // first, then 12 zero bytes for serial number, page sequence and checksum, then the
        // segment count.
        out.writeBytes(new byte[] {'O', 'g', 'g', 'S', 0, (byte) flags});
        for (int i = 0; i < 8; i++) out.write((int) (granule >>> (8 * i)));
        out.writeBytes(new byte[12]);
        out.write(lacing.length);
        for (int value : lacing) out.write(value);
        out.writeBytes(body);
        return out.toByteArray();
    }

    /** One page holding whole packets. */
    public static byte[] page(int flags, long granule, byte[]... packets) {
        List<Integer> lacing = new ArrayList<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            // A packet takes a lacing value of 255 for each full 255 bytes and ends with a value
            // below 255. A 600-byte packet gives 255, 255, 90; a 255-byte packet gives 255, 0.
            for (int left = packet.length; ; left -= 255) {
                lacing.add(Math.min(left, 255));
                if (left < 255) break;
            }
            body.writeBytes(packet);
        }
        return page(flags, granule, lacing.stream().mapToInt(Integer::intValue).toArray(), body.toByteArray());
    }

    public static byte[] opusHead(int channels, int preSkip, int mappingFamily) {
        return new byte[] {'O', 'p', 'u', 's', 'H', 'e', 'a', 'd', 1, (byte) channels, (byte) preSkip,
            (byte) (preSkip >> 8), (byte) 0x80, (byte) 0xBB, 0, 0, 0, 0, (byte) mappingFamily};
    }

    /** Concentus-encoded 20 ms packets of a 440 Hz tone. */
    public static List<byte[]> packets(int count, int channels) {
        try {
            OpusEncoder encoder = new OpusEncoder(48000, channels, OpusApplication.OPUS_APPLICATION_AUDIO);
            short[] pcm = new short[FRAME * channels];
            byte[] packet = new byte[1500];
            List<byte[]> packets = new ArrayList<>();
            for (int n = 0; n < count; n++) {
                for (int i = 0; i < FRAME; i++) {
                    // The sample index runs on across packets, so the tone's phase carries from
                    // one frame to the next, and every channel gets the same sample.
                    short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (n * FRAME + i) / 48000.0));
                    for (int c = 0; c < channels; c++) pcm[i * channels + c] = sample;
                }
                // The 1500-byte buffer is reused, and each packet is trimmed to the length encode
                // returns.
                packets.add(Arrays.copyOf(packet, encoder.encode(pcm, 0, FRAME, packet, 0, packet.length)));
            }
            return packets;
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Header, tags and half-second audio pages of a tone; the last page ends the stream when asked. */
    public static List<byte[]> stream(double seconds, int channels, boolean ends) {
        List<byte[]> pages = new ArrayList<>();
        pages.add(page(FIRST, 0, opusHead(channels, PRE_SKIP, 0)));
        pages.add(page(0, 0, "OpusTags\0\0\0\0\0\0\0\0".getBytes()));
        // One second gives round(48000 / 960) = 50 packets, which fill two pages.
        List<byte[]> packets = packets((int) Math.round(seconds * 48000 / FRAME), channels);
        for (int from = 0; from < packets.size(); from += PACKETS_PER_PAGE) {
            int to = Math.min(packets.size(), from + PACKETS_PER_PAGE);
            // The granule is the pre-skip plus the samples up to the page's last packet: 312 +
            // 24000 = 24312, then 312 + 48000 = 48312. Only the final page of an ending stream
            // gets LAST.
            pages.add(page(to == packets.size() && ends ? LAST : 0, PRE_SKIP + (long) to * FRAME,
                    packets.subList(from, to).toArray(byte[][]::new)));
        }
        return pages;
    }
}
