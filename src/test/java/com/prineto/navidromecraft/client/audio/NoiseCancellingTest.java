/*
 * Checks the client's noise cancelling from end to end. Each test joins a server through Harness
 * and puts a headgear id on the player at (0, 64, 0). It then plays vanilla sounds, sends server
 * messages and ticks the client before it reads each sound's volume from the engine and looks for
 * the noise-cancel icon in the drawn HUD. The engine is shared by every sound the tests start, so
 * leave stops them all to keep one test's sounds out of the next test's volumes.
 */
package com.prineto.navidromecraft.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prineto.navidromecraft.client.Harness;
import com.prineto.navidromecraft.protocol.Message;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Server;

class NoiseCancellingTest {
    private static final String HEADPHONES = "navidromecraft:headphones";
    /**
     * Taken once from the client singleton; volumeOf on it is what the tests treat as audible (1)
     * or silenced (0).
     */
    private final SoundEngine engine = Minecraft.getInstance().getSoundManager().getSoundEngine();
    private Server server;

    @AfterEach
    void leave() {
        Harness.leave();
        engine.stopAll();
    }

    /**
     * Builds a non-looping sound at full volume and pitch with linear attenuation at (x, 64, 0),
     * then starts it. The player stands at (0, 64, 0), so x is the distance from the listener: 0
     * for the player's own hurt sound, 2 for another one and 5 for the cave ambience.
     */
    private SoundInstance play(String id, SoundSource source, double x) {
        SoundInstance sound = new SimpleSoundInstance(Identifier.parse(id), source, 1F, 1F, RandomSource.create(),
                false, 0, SoundInstance.Attenuation.LINEAR, x, 64, 0, false);
        Minecraft.getInstance().getSoundManager().play(sound);
        return sound;
    }

    /**
     * Renders the HUD at 320 by 240 and reports whether any drawn line uses the noise_cancel_on
     * icon.
     */
    private boolean iconDrawn() {
        return Host.drawHud(320, 240).lines().stream().anyMatch(line -> line.contains("noise_cancel_on"));
    }

    @Test
    void noiseCancelWithHeadphonesMutesAllButThePlayersOwnDamage() {
        server = Harness.joinServer();
        Harness.player(0, 64, 0, HEADPHONES);
        SoundInstance ambient = play("minecraft:ambient.cave", SoundSource.AMBIENT, 5);
        SoundInstance ownHurt = play("minecraft:entity.player.hurt", SoundSource.PLAYERS, 0);
        SoundInstance farHurt = play("minecraft:entity.player.hurt", SoundSource.PLAYERS, 2);
        // The message only takes effect once the client ticks, so every send is followed by one
        // tick before any assertion.
        Harness.send(server, new Message.NoiseCancel(true));
        Host.tick(1);
        assertEquals(0F, engine.volumeOf(ambient));
        assertEquals(1F, engine.volumeOf(ownHurt));
        // Both hurt sounds share id and source, so only position separates the kept sound at x 0
        // from the muted one at x 2.
        assertEquals(0F, engine.volumeOf(farHurt));
        assertTrue(iconDrawn());

        Harness.send(server, new Message.NoiseCancel(false));
        Host.tick(1);
        // The same ambient instance comes back to full volume, so it was muted rather than
        // stopped.
        assertEquals(1F, engine.volumeOf(ambient));
        assertFalse(iconDrawn());
    }

    @Test
    void withoutHeadphonesNothingIsSilenced() {
        server = Harness.joinServer();
        // A headgear id other than the headphones leaves NoiseCancel(true) with no effect; the
        // sound starts after the tick, so this also covers sounds begun while the mode is asked
        // for.
        Harness.player(0, 64, 0, "minecraft:other");
        Harness.send(server, new Message.NoiseCancel(true));
        Host.tick(1);
        assertEquals(1F, engine.volumeOf(play("minecraft:ambient.cave", SoundSource.AMBIENT, 5)));
        assertFalse(iconDrawn());
    }

    @Test
    void audibleHeadphonesMusicSilencesOnlyTheGamesMusicUntilItEnds() {
        server = Harness.joinServer();
        Harness.player(0, 64, 0, HEADPHONES);
        SoundInstance music = play("minecraft:music.game", SoundSource.MUSIC, 0);
        SoundInstance ambient = play("minecraft:ambient.cave", SoundSource.AMBIENT, 5);
        // Stream 1 has no speakers; the later StreamEnd must carry the same id to end it, after
        // which the MUSIC-source sound plays at full volume again.
        Harness.send(server, new Message.StreamOpen(1, 0, "Title", "Artist", "", 60, "", "t1", false, List.of()));
        Host.tick(1);
        assertEquals(0F, engine.volumeOf(music));
        assertEquals(1F, engine.volumeOf(ambient));
        Harness.send(server, new Message.StreamEnd(1, true));
        Host.tick(1);
        assertEquals(1F, engine.volumeOf(music));
    }
}
