package com.prineto.navidromecraft.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prineto.navidromecraft.client.Harness;
import com.prineto.navidromecraft.client.PanelScreen;
import com.prineto.navidromecraft.client.ui.MusicToasts;
import com.prineto.navidromecraft.client.world.DancingParrots;
import com.prineto.navidromecraft.protocol.Message;
import com.prineto.navidromecraft.protocol.OggFixture;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.openal.AL10;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Server;

class HeadphonesStreamTest {
    private Server server;
    private PanelScreen panel;

    @BeforeEach
    void join() {
        assertTrue(Minecraft.getInstance().getSoundManager().hasDevice(), "OpenAL device (ALSOFT_DRIVERS=null)");
        server = Harness.joinServer();
        Harness.player(0, 64, 0, "navidromecraft:headphones");
        panel = new PanelScreen();
    }

    @AfterEach
    void leave() {
        Harness.leave();
    }

    private void open(int id, String title, double seconds, boolean ends) {
        Harness.send(server, new Message.StreamOpen(id, 0, title, "", "", (int) Math.ceil(seconds), "cover" + id,
                "track" + id, false, List.of()));
        for (byte[] page : OggFixture.stream(seconds, 2, ends)) Harness.send(server, new Message.StreamData(id, page));
        if (ends) Harness.send(server, new Message.StreamEnd(id, false));
    }

    /** Ticks 20 times a second for this long. */
    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Host.tick(1);
            Thread.sleep(50);
        }
    }

    @Test
    void aShortStreamPlaysToItsEndInStepWithTheAudio() throws InterruptedException {
        long start = System.currentTimeMillis();
        open(1, "Song", 3, true);
        runFor(100);
        assertEquals("Song", MusicToasts.label());
        assertEquals("0:00 / 0:03", panel.times());
        runFor(1500 - (System.currentTimeMillis() - start));
        assertEquals("0:01 / 0:03", panel.times());
        runFor(2500 - (System.currentTimeMillis() - start));
        assertEquals("0:02 / 0:03", panel.times());
        while (MusicToasts.label() != null && System.currentTimeMillis() - start < 6000) runFor(50);
        long played = System.currentTimeMillis() - start;
        assertNull(MusicToasts.label());
        assertTrue(played >= 2900 && played < 4500, "played for " + played + " ms");
        assertTrue(panel.draw(0, 0).stream().anyMatch(line -> line.endsWith("Nothing playing")));
    }

    @Test
    void pauseHoldsThePositionResumeMovesItOnAndAnImmediateEndStopsAtOnce() throws InterruptedException {
        open(1, "Song", 5, false);
        runFor(1500);
        assertEquals("0:01 / 0:05", panel.times());
        Harness.send(server, new Message.StreamPause(1, true));
        runFor(1200);
        assertEquals("0:01 / 0:05", panel.times());
        Harness.send(server, new Message.StreamPause(1, false));
        runFor(1000);
        assertEquals("0:02 / 0:05", panel.times());
        // A malformed payload is dropped and the stream goes on.
        server.send(Harness.MAIN, new byte[] {99, 1, 2});
        Harness.send(server, new Message.StreamEnd(1, true));
        Host.tick(1);
        assertNull(MusicToasts.label());
        assertNull(panel.times());
    }

    @Test
    void closingASourceWithQueuedBuffersDeletesThem() {
        AlStreamSource source = new AlStreamSource(false);
        assertTrue(source.ensure());
        source.queue(new short[1920], 960, 2);
        source.queue(new short[1920], 960, 2);
        source.play();
        int buffer = AL10.alGetSourcei(source.id(), AL10.AL_BUFFER);
        assertTrue(AL10.alIsBuffer(buffer));
        source.close();
        assertFalse(AL10.alIsBuffer(buffer));
    }

    @Test
    void aStreamThatRunsDrySendsOneStall() throws InterruptedException {
        open(7, "Song", 1, false);
        runFor(2000);
        assertEquals(List.of(new Message.Stall(7)), Harness.sent(server, Message.Stall.class));
    }

    @Test
    void aFollowingStreamAtTheSameStationWaitsForTheDrainingOne() throws InterruptedException {
        open(1, "First", 1.5, true);
        runFor(100);
        open(2, "Second", 3, false);
        runFor(1000);
        assertEquals("Second", MusicToasts.label());
        assertEquals("0:00 / 0:03", panel.times());
        runFor(2000);
        assertEquals("0:01 / 0:03", panel.times());
    }

    @Test
    void leavingTheServerForgetsStreamsVolumeNoiseCancellingRemoteCoversAndMusic() throws Exception {
        ClientLevel level = new ClientLevel();
        Minecraft.getInstance().level = level;
        level.addEntity(Minecraft.getInstance().player);
        level.addEntity(new Parrot(8, new Vec3(1, 64, 0)));
        Harness.send(server, new Message.Volume(50));
        Harness.send(server, new Message.NoiseCancel(true));
        Harness.send(server, new Message.RemoteStatus(true, "Hall", "Remote song", "", "", 100, "", 0, true, false));
        Harness.send(server, new Message.PlayingMusic(List.of(), List.of(1)));
        open(1, "Song", 3, false);
        Host.tick(5);
        assertEquals("Headphones volume (50%): down", panel.hint("volume_down"));
        assertTrue(panel.icon("noise_cancel_on") != null);
        assertTrue(panel.icon("speaker") != null, "switch to the remote");
        assertTrue(DancingParrots.dancesToHeadphones(8));
        Harness.send(server, new Message.Cover("cover1", true, Harness.png()));
        assertEquals(1, Minecraft.getInstance().getTextureManager().size());

        Host.leave();
        Host.tick(5);
        assertNull(MusicToasts.label());
        assertEquals(0, Minecraft.getInstance().getTextureManager().size());
        assertFalse(DancingParrots.dancesToHeadphones(8));
        Host.join(server);
        Host.tick(1);
        assertEquals("Headphones volume (100%): down", panel.hint("volume_down"));
        assertTrue(panel.icon("noise_cancel_off") != null);
        assertNull(panel.icon("speaker"));
    }
}
