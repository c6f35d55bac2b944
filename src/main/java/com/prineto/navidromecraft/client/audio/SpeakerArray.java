/*
 * Plays one stream through a fixed set of positional mono AlStreamSource voices, two per protocol
 * channel, in the order SpeakerMix lays out its slots. queue splits stereo input into left, right
 * and downmixed mono, and queues the same frame count on every voice. Queue and state queries can
 * therefore read the first voice alone. setMix swaps in new slot positions and gains, which take
 * effect on the next setGain call. play and pause act on all voices in one OpenAL call, so they
 * start and stop together.
 */
package com.prineto.navidromecraft.client.audio;

import com.prineto.navidromecraft.protocol.Message;

import java.util.Arrays;

import org.lwjgl.openal.AL10;

/**
 * Plays one stream through positional mono sources, two per channel, placed and
 * weighted by the current speaker mix.
 */
final class SpeakerArray implements StreamOutput {
  private final AlStreamSource[] sources = new AlStreamSource[SpeakerMix.SLOTS];
  /**
   * Reused array of source ids for the batched play and pause calls.
   */
  private final int[] ids = new int[SpeakerMix.SLOTS];
  private SpeakerMix.Slot[] mix;
  private float gain;

  // reused scratch arrays for the split and downmixed channels
  private short[] both = new short[0];
  private short[] left = new short[0];
  private short[] right = new short[0];

  SpeakerArray() {
    for (int i = 0; i < sources.length; i++) sources[i] = new AlStreamSource(true);
    mix = new SpeakerMix.Slot[SpeakerMix.SLOTS];
    // Until setMix is called, every voice is silent.
    Arrays.fill(mix, SpeakerMix.Slot.SILENT);
  }

  void setMix(SpeakerMix.Slot[] slots) {
    mix = slots;
  }

  @Override
  public boolean ensure() {
    boolean ready = true;
    // The non-short-circuit &= makes every voice attempt creation. If any fails, all are closed,
    // so the set is either complete or empty.
    for (AlStreamSource source : sources) ready &= source.ensure();
    if (!ready) close();
    return ready;
  }

  @Override
  public void forget() {
    for (AlStreamSource source : sources) source.forget();
  }

  @Override
  public void reclaim() {
    for (AlStreamSource source : sources) source.reclaim();
  }

  /**
   * Each source gets the channel it plays as mono: left and right slots get their own
   * side of a stereo stream, the other slots the downmix of both.
   */
  @Override
  public void queue(short[] pcm, int frames, int channels) {
    // With mono input, every voice plays the same samples.
    short[] mixed = pcm;
    short[] leftOnly = pcm;
    short[] rightOnly = pcm;
    if (channels == 2) {
      // All three scratch arrays grow together, so checking one covers all of them.
      if (both.length < frames) {
        both = new short[frames];
        left = new short[frames];
        right = new short[frames];
      }
      for (int i = 0; i < frames; i++) {
        short l = pcm[2 * i];
        short r = pcm[2 * i + 1];
        left[i] = l;
        right[i] = r;
        both[i] = (short) ((l + r) / 2);
      }
      mixed = both;
      leftOnly = left;
      rightOnly = right;
    }
    for (int i = 0; i < sources.length; i++) {
      // Voices 2k and 2k+1 belong to the channel with ordinal k, matching SpeakerMix.firstSlot.
      int channel = i / 2;
      sources[i].queue(
          channel == Message.Channel.LEFT.ordinal()
              ? leftOnly
              : channel == Message.Channel.RIGHT.ordinal() ? rightOnly : mixed,
          frames,
          1);
    }
  }

  @Override
  public int queuedBuffers() {
    return sources[0].queuedBuffers();
  }

  @Override
  public long queuedFrames() {
    return sources[0].queuedFrames();
  }

  // all sources are queued and started together, so the first one's state stands
  // for the whole set
  @Override
  public int state() {
    return sources[0].state();
  }

  @Override
  public void play() {
    AL10.alSourcePlayv(ids());
  }

  @Override
  public void pause() {
    AL10.alSourcePausev(ids());
  }

  private int[] ids() {
    for (int i = 0; i < sources.length; i++) ids[i] = sources[i].id();
    return ids;
  }

  @Override
  public void setGain(float value) {
    // Stored value is the stream gain; each voice's final gain is this value times its slot gain.
    gain = value;
    SpeakerMix.Slot[] slots = mix; // snapshot: setMix may swap the field mid-loop
    for (int i = 0; i < sources.length; i++) {
      SpeakerMix.Slot slot = slots[i];
      // Silent slots keep their last position, so OpenAL is not touched for voices that cannot be
      // heard.
      if (slot.gain() > 0) sources[i].setPosition(slot.x(), slot.y(), slot.z());
      sources[i].setGain(gain * slot.gain());
    }
  }

  @Override
  public void close() {
    for (AlStreamSource source : sources) source.close();
  }
}
