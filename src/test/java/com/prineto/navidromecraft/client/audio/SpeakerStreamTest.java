/*
 * Checks whether a stream on world speakers is heard at the camera, using the music toast label as
 * the signal: "Artist - Title" means heard and null means silent. Each test joins a server,
 * installs an empty client level and puts the camera at (0.5, 64.5, 0.5). Afterwards leave clears
 * the level and ticks once, so the next test starts without the old level.
 */
package com.prineto.navidromecraft.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.prineto.navidromecraft.client.Harness;
import com.prineto.navidromecraft.client.ui.MusicToasts;
import com.prineto.navidromecraft.protocol.Message;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Server;

class SpeakerStreamTest {
    /**
     * A block state with the vibration-occluding tag, placed between speaker and camera in the
     * wool test.
     */
    private static final BlockState WOOL = new BlockState(Set.of(BlockTags.OCCLUDES_VIBRATION_SIGNALS));
    private final Minecraft client = Minecraft.getInstance();
    private final ClientLevel level = new ClientLevel();
    private Server server;

    @BeforeEach
    void join() {
        server = Harness.joinServer();
        client.level = level;
        client.gameRenderer.mainCamera().setPosition(new Vec3(0.5, 64.5, 0.5));
    }

    @AfterEach
    void leave() {
        Host.leave();
        client.level = null;
        Host.tick(1);
    }

    /**
     * Speakers sit on the camera's row with radius 16, both channels and full volume. Only x
     * varies, so the distance to the camera is x minus 0.5.
     */
    private static Message.Speaker speaker(double x) {
        return new Message.Speaker(x, 64.5, 0.5, 16, Message.Channel.BOTH, 1);
    }

    private void open(int id, Message.Speaker... speakers) {
        Harness.send(server, new Message.StreamOpen(id, 0, "Title", "Artist", "Album", 180, "", "track" + id,
                false, List.of(speakers)));
    }

    @Test
    void aSpeakerWithinReachIsHeardAndOneOutOfItsRadiusIsNot() {
        // At 10.5 the speaker is 10 blocks away, within its radius of 16. At 16.5 it is exactly 16
        // away and the label is null, so a distance equal to the radius counts as out of reach.
        open(1, speaker(10.5));
        Host.tick(1);
        assertEquals("Artist - Title", MusicToasts.label());
        Harness.send(server, new Message.StreamEnd(1, true));
        open(2, speaker(16.5));
        Host.tick(1);
        assertNull(MusicToasts.label());
    }

    @Test
    void woolBetweenSpeakerAndCameraEasesItToSilenceAndItsRemovalBringsItBack() {
        // Wool at x 4 lies between the speaker at 8.5 and the camera. The label lasts through four
        // ticks and is gone after the fifth, while removing the wool brings it back within one
        // tick.
        open(1, speaker(8.5));
        Host.tick(1);
        assertEquals("Artist - Title", MusicToasts.label());
        level.setBlock(new BlockPos(4, 64, 0), WOOL);
        Host.tick(4);
        assertEquals("Artist - Title", MusicToasts.label());
        Host.tick(1);
        assertNull(MusicToasts.label());
        level.setBlock(new BlockPos(4, 64, 0), BlockState.AIR);
        Host.tick(1);
        assertEquals("Artist - Title", MusicToasts.label());
    }

    @Test
    void aLayoutThatMovesTheSpeakersOutOfReachSilencesTheStream() {
        open(1, speaker(4.5));
        Host.tick(1);
        assertEquals("Artist - Title", MusicToasts.label());
        // A StreamLayout for the same stream id replaces its speakers, here moving the only one
        // from 4 to 30 blocks away, past its radius.
        Harness.send(server, new Message.StreamLayout(1, List.of(speaker(30.5))));
        Host.tick(1);
        assertNull(MusicToasts.label());
    }
}
