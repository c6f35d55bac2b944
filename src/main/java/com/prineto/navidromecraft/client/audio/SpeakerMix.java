/*
 * Computes, without touching OpenAL, where each channel's voices sit and how loud they are for a
 * listener position. For each protocol channel it picks the two speakers with the highest gain.
 * That gain is distance falloff times clamped volume times the caller's openness. It then writes
 * them into that channel's pair of slots, scaling both by the loudest speaker's share of the
 * pair's total. The result always has SLOTS entries, with unused ones left SILENT. SpeakerArray
 * uses this array directly as its voice layout.
 */
package com.prineto.navidromecraft.client.audio;

import com.prineto.navidromecraft.protocol.Message;
import com.prineto.navidromecraft.protocol.SpeakerFalloff;

import java.util.Arrays;
import java.util.List;

/**
 * The speaker mix as pure math: for a listener position, each channel is played from
 * its two loudest speakers, weighted by distance falloff, volume and openness.
 */
final class SpeakerMix {
  /** Two voices per channel: the loudest speaker and the runner-up. */
  static final int SLOTS_PER_CHANNEL = 2;

  /**
   * One pair of slots for every protocol channel, laid out in channel ordinal order.
   */
  static final int SLOTS = Message.Channel.values().length * SLOTS_PER_CHANNEL;

  /**
   * One voice: gain zero means silent. The position is only written to OpenAL while
   * the voice is audible.
   */
  record Slot(float x, float y, float z, float gain) {
    static final Slot SILENT = new Slot(0, 0, 0, 0);
  }

  /** Scales a speaker's gain as seen from the listener: 1 fully heard, 0 silent. */
  @FunctionalInterface
  interface Openness {
    float of(Message.Speaker speaker);
  }

  private SpeakerMix() {}

  static int firstSlot(Message.Channel channel) {
    // For example, the channel with ordinal 2 uses slots 4 and 5.
    return channel.ordinal() * SLOTS_PER_CHANNEL;
  }

  /** Mix for a listener at x, y, z with every speaker fully open. */
  static Slot[] compute(List<Message.Speaker> speakers, double x, double y, double z) {
    return compute(speakers, x, y, z, speaker -> 1f);
  }

  /** Mix for a listener at x, y, z: per channel, the loudest speaker and the runner-up. */
  static Slot[] compute(
      List<Message.Speaker> speakers, double x, double y, double z, Openness openness) {
    Slot[] slots = new Slot[SLOTS];
    Arrays.fill(slots, Slot.SILENT);
    for (Message.Channel channel : Message.Channel.values()) {
      Message.Speaker first = null;
      Message.Speaker second = null;
      float firstGain = 0f;
      float secondGain = 0f;
      for (Message.Speaker speaker : speakers) {
        if (speaker.channel() != channel) continue;
        double dx = speaker.x() - x;
        double dy = speaker.y() - y;
        double dz = speaker.z() - z;
        float gain =
            SpeakerFalloff.gain(Math.sqrt(dx * dx + dy * dy + dz * dz), speaker.radius())
                * Math.max(0f, Math.min(1f, speaker.volume()));
        // openness scales the gain before the loudest speakers are picked
        if (gain > 0f) gain *= openness.of(speaker);
        // Comparisons are strict, so a speaker at zero gain is never chosen, and of two with equal
        // gain the one listed first stays ahead.
        if (gain > firstGain) {
          second = first;
          secondGain = firstGain;
          first = speaker;
          firstGain = gain;
        } else if (gain > secondGain) {
          second = speaker;
          secondGain = gain;
        }
      }
      // A channel with no speakers, or only inaudible ones, keeps both of its slots silent.
      if (first == null) continue;
      // scale both voices by the loudest speaker's share of the pair's total gain
      float scale = firstGain / (firstGain + secondGain);
      int index = firstSlot(channel);
      slots[index] = slot(first, firstGain * scale);
      if (second != null) slots[index + 1] = slot(second, secondGain * scale);
    }
    return slots;
  }

  private static Slot slot(Message.Speaker speaker, float gain) {
    return new Slot((float) speaker.x(), (float) speaker.y(), (float) speaker.z(), gain);
  }
}
