/*
 * Checks that parrots dance near speaker blocks the server reports as playing, and that they are
 * marked to dance to headphones near a reported loud wearer. The test installs a fresh client
 * level holding four parrots and the wearer entity 20. It then sends PlayingMusic messages and
 * ticks five times after each one before checking.
 */
package com.prineto.navidromecraft.client.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prineto.navidromecraft.client.Harness;
import com.prineto.navidromecraft.protocol.Message;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Server;

class DancingParrotsTest {
    @AfterEach
    void leave() {
        Harness.leave();
    }

    @Test
    void parrotsDanceNearPlayingSpeakersAndLoudWearers() {
        Server server = Harness.joinServer();
        ClientLevel level = new ClientLevel();
        Minecraft.getInstance().level = level;
        // Parrot 11 is within reach of both speaker blocks and parrot 12 of neither; parrots 13
        // and 14 stand 2 and 4 blocks from the wearer, so only 13 is near.
        Parrot nearSpeaker = new Parrot(11, new Vec3(12.5, 64, 10.5));
        Parrot farFromSpeaker = new Parrot(12, new Vec3(15.5, 64, 10.5));
        Parrot nearWearer = new Parrot(13, new Vec3(-20, 64, 2));
        Parrot farFromWearer = new Parrot(14, new Vec3(-20, 64, 4));
        for (Entity entity : List.of(nearSpeaker, farFromSpeaker, nearWearer, farFromWearer,
                new Entity(20, new Vec3(-20, 64, 0)))) {
            level.addEntity(entity);
        }
        Message.SpeakerBlock secondSpeaker = new Message.SpeakerBlock(9, 64, 12);
        Harness.send(server, new Message.PlayingMusic(
                List.of(new Message.SpeakerBlock(10, 64, 10), secondSpeaker), List.of(20)));
        Host.tick(5);
        assertTrue(nearSpeaker.isPartyParrot());
        assertFalse(farFromSpeaker.isPartyParrot());
        assertTrue(DancingParrots.dancesToHeadphones(13));
        assertFalse(DancingParrots.dancesToHeadphones(14));

        // One of its two speakers stops: the parrot keeps dancing to the other on the next pass.
        Harness.send(server, new Message.PlayingMusic(List.of(secondSpeaker), List.of()));
        Host.tick(5);
        assertTrue(nearSpeaker.isPartyParrot());

        // An empty message leaves no playing speaker or loud wearer, so both kinds of dancing end.
        Harness.send(server, new Message.PlayingMusic(List.of(), List.of()));
        Host.tick(5);
        assertFalse(nearSpeaker.isPartyParrot());
        assertFalse(DancingParrots.dancesToHeadphones(13));
    }
}
