/*
 * Checks SpeakerMix.compute, which takes a list of speakers and a listener position and returns a
 * slot array with two slots per channel, starting at firstSlot(channel). Slots nobody fills hold
 * the shared Slot.SILENT value, so tests compare them by equality.
 */
package com.prineto.navidromecraft.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prineto.navidromecraft.protocol.Message;

import java.util.List;

import org.junit.jupiter.api.Test;

class SpeakerMixTest {
    private static Message.Speaker at(double x, Message.Channel channel, float volume) {
        return new Message.Speaker(x, 0, 0, 50, channel, volume);
    }

    @Test
    void eachChannelTakesItsTwoLoudestSpeakersScaledByTheLoudestsShare() {
        // The two loudest of the LEFT speakers at 0.2, 0.6 and 0.4 are kept and each is multiplied
        // by the loudest's 0.6, giving 0.36 and 0.24. The lone RIGHT speaker gives 1 and leaves
        // its second slot silent, and BOTH gets nothing.
        SpeakerMix.Slot[] slots = SpeakerMix.compute(List.of(
                at(0, Message.Channel.LEFT, 0.2f), at(0, Message.Channel.LEFT, 0.6f),
                at(0, Message.Channel.LEFT, 0.4f), at(0, Message.Channel.RIGHT, 1f)), 0, 0, 0);
        int left = SpeakerMix.firstSlot(Message.Channel.LEFT);
        assertEquals(0.6f * 0.6f, slots[left].gain(), 1e-6);
        assertEquals(0.4f * 0.6f, slots[left + 1].gain(), 1e-6);
        int right = SpeakerMix.firstSlot(Message.Channel.RIGHT);
        assertEquals(1f, slots[right].gain(), 1e-6);
        assertEquals(SpeakerMix.Slot.SILENT, slots[right + 1]);
        assertEquals(SpeakerMix.Slot.SILENT, slots[SpeakerMix.firstSlot(Message.Channel.BOTH)]);
    }

    @Test
    void aSpeakerAtZeroGainIsNeverChosen() {
        // The last argument sets each speaker's gain, and here it gives 0 to the speaker at x 0
        // with volume 1. Both BOTH slots stay silent, so the others are passed over too: one has
        // volume 0, and the one at x 100 is outside its radius of 50 from the origin.
        SpeakerMix.Slot[] slots = SpeakerMix.compute(List.of(
                at(0, Message.Channel.BOTH, 0f), at(100, Message.Channel.BOTH, 1f), at(0, Message.Channel.BOTH, 1f)),
                0, 0, 0, speaker -> speaker.x() == 0 && speaker.volume() == 1f ? 0f : 1f);
        assertEquals(SpeakerMix.Slot.SILENT, slots[0]);
        assertEquals(SpeakerMix.Slot.SILENT, slots[1]);
    }
}
