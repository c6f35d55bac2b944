/*
 * Turns a sequence of Ogg pages from one Opus stream into 16-bit PCM at 48000 Hz, one page at a
 * time. The OpusHead packet sets up the decoder and pre-skip, and audio before it is dropped. A
 * frame cursor, fixed by the first page that has a granule position, places each page on the
 * stream timeline. That lets the decoder trim the end of the last page and skip audio before
 * startFrame. One instance must see every page of a stream in order, because the packet assembler,
 * the decoder state and the cursor all carry over between calls.
 */
package com.prineto.navidromecraft.client.audio;

import com.prineto.navidromecraft.protocol.OggPacketAssembler;
import com.prineto.navidromecraft.protocol.OggPage;
import com.prineto.navidromecraft.protocol.OpusHead;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Per-stream Ogg Opus decoder: carries the decoder across pages, trims pre-skip and the
 * final granule bound, and drops everything before the requested start frame.
 */
final class OpusPageDecoder {
  private static final int SAMPLE_RATE = 48000;
  // The longest legal packet is 5760 frames
  private static final int MAX_PACKET_FRAMES = 5760;
  private static final short[] NOTHING = new short[0];

  private final long startFrame;
  private final boolean mixToMono;
  private final OggPacketAssembler assembler = new OggPacketAssembler();
  /**
   * Sized for one maximal packet in stereo, the widest layout the header check accepts.
   */
  private final short[] packetPcm = new short[MAX_PACKET_FRAMES * 2];

  private OpusDecoder decoder;
  private int channels = 2;
  private int preSkip;
  private boolean positionKnown;
  /**
   * Stream frame number, after pre-skip, of the first frame of the next page to be decoded.
   */
  private long cursor;

  /** startFrame: first frame that should be heard, 0 for everything. */
  OpusPageDecoder(long startFrame, boolean mixToMono) {
    this.startFrame = startFrame;
    this.mixToMono = mixToMono;
  }

  /** Channels this decoder emits: stereo sources are mixed down when mono is requested. */
  int outputChannels() {
    // Until the header is read this reports the default of 2 channels.
    return mixToMono ? 1 : channels;
  }

  /**
   * Returns interleaved PCM, or an empty array when the page adds no audible frames. It throws
   * IOException for layouts other than mapping family 0 with 1 or 2 channels.
   */
  short[] decode(OggPage page) throws IOException, OpusException {
    List<byte[]> packets = assembler.accept(page);
    short[] pagePcm = null;
    int pageFrames = 0;
    for (byte[] packet : packets) {
      if (OpusHead.isHead(packet)) {
        OpusHead head = OpusHead.parse(packet);
        if (head.mappingFamily() != 0 || head.channels() < 1 || head.channels() > 2) {
          throw new IOException(
              "Unsupported Opus layout: "
                  + head.channels()
                  + " channels, mapping family "
                  + head.mappingFamily());
        }
        channels = head.channels();
        preSkip = head.preSkip();
        // A repeated header builds a fresh decoder, discarding the previous one's state.
        decoder = new OpusDecoder(SAMPLE_RATE, channels);
      } else if (OpusHead.isTags(packet) || decoder == null) {
        // skip metadata, and audio that arrives before the header
      } else {
        int frames = decoder.decode(packet, 0, packet.length, packetPcm, 0, MAX_PACKET_FRAMES, false);
        if (pagePcm == null) {
          // The starting size is a per-packet estimate; the check below grows the array when real
          // packets are longer.
          pagePcm = new short[packets.size() * 960 * channels];
        }
        if (pagePcm.length < (pageFrames + frames) * channels) {
          pagePcm =
              Arrays.copyOf(pagePcm, Math.max(pagePcm.length * 2, (pageFrames + frames) * channels));
        }
        System.arraycopy(packetPcm, 0, pagePcm, pageFrames * channels, frames * channels);
        pageFrames += frames;
      }
    }
    if (pagePcm == null) return NOTHING;
    long granule = page.granulePosition();
    if (!positionKnown) {
      // An Ogg granule of -1 marks a page with no completed packet, so the cursor cannot be fixed
      // from it yet.
      if (granule < 0) return NOTHING; // stream before the first position: cannot be placed
      // The granule counts frames through the end of this page, including pre-skip. For example,
      // granule 1272, preSkip 312 and 960 decoded frames give cursor 0.
      cursor = granule - preSkip - pageFrames;
      positionKnown = true;
    }
    // trim the tail to the last page's granule and cut the head to the start frame
    int usable = pageFrames;
    if (page.lastPage() && granule >= 0) {
      // On the final page the granule marks where audio really ends. For example, cursor 9600,
      // granule 10112 and preSkip 312 keep 200 of the page's frames.
      usable = (int) Math.max(0, Math.min(pageFrames, granule - preSkip - cursor));
    }
    // With cursor 0 and startFrame 480, the first 480 frames of the page are dropped. Once the
    // cursor has passed startFrame, the skip stays at 0.
    int skip = (int) Math.max(0, Math.min(usable, startFrame - cursor));
    // The cursor advances by the full decoded length, not the trimmed one, so it stays in step
    // with the granule positions.
    cursor += pageFrames;
    int frames = usable - skip;
    if (frames <= 0) return NOTHING;
    // average both channels when mono output is requested
    if (mixToMono && channels != 1) {
      short[] mono = new short[frames];
      for (int i = 0; i < frames; i++) {
        int index = (skip + i) * 2;
        // The two samples are summed as ints before halving, so the average cannot overflow a
        // short.
        mono[i] = (short) ((pagePcm[index] + pagePcm[index + 1]) / 2);
      }
      return mono;
    }
    return Arrays.copyOfRange(pagePcm, skip * channels, (skip + frames) * channels);
  }
}
