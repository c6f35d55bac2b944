package com.prineto.navidromecraft.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prineto.navidromecraft.client.ClientSettings;
import com.prineto.navidromecraft.client.Harness;
import com.prineto.navidromecraft.protocol.Message;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.SubtitleOverlay;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Server;

class LyricsTest {
    private static final Path SETTINGS = FabricLoader.getInstance().getConfigDir().resolve("navidromecraft.properties");
    /**
     * Stamps at 1 s, 5 s and 9 s, with an empty middle line and a last line long enough to wrap
     * past three HUD rows.
     */
    private static final List<Message.LyricLine> LINES = List.of(
            new Message.LyricLine(1000, "first line"), new Message.LyricLine(5000, ""),
            new Message.LyricLine(9000, "a long last line that wraps over more than three rows of the panel "
                    + "because it goes on and on and on and on"));
    private final Minecraft client = Minecraft.getInstance();
    private final SubtitleOverlay overlay = client.gui.subtitleOverlay();
    private Server server;

    @BeforeEach
    void join() {
        server = Harness.joinServer();
        Harness.player(0, 64, 0);
        client.gameRenderer.mainCamera().setPosition(new Vec3(0, 65.6, 0));
    }

    @AfterEach
    void leave() {
        // Subtitles are reset because the first test turns them on, and they decide between
        // captions and the HUD panel.
        client.options.showSubtitles().set(false);
        Harness.leave();
    }

    private void open(long positionMillis, Message.Speaker... speakers) {
        Harness.send(server, new Message.StreamOpen(1, positionMillis, "Title", "Artist", "", 60, "", "track1",
                false, List.of(speakers)));
        Host.tick(1);
    }

    /** The subtitle pass, with SubtitleOverlayMixin's hook at its head; returns the captions fed. */
    private List<SubtitleOverlay.Caption> subtitlePass() {
        // Captions are fed and copied before extraction, so the returned list holds exactly what
        // was fed.
        LyricsOverlay.feedCaptions(overlay);
        List<SubtitleOverlay.Caption> captions = List.copyOf(overlay.captions());
        overlay.extractRenderState(new GuiGraphicsExtractor(320, 240));
        return captions;
    }

    private List<String> hudText() {
        return Host.drawHud(320, 240).lines().stream().filter(line -> line.startsWith("text ")).toList();
    }

    @Test
    void withSubtitlesOnTheLineAtThePlayPositionIsACaptionAtTheListenerOrTheNearestSpeaker() {
        Harness.lyrics(true);
        client.options.showSubtitles().set(true);
        open(2000);
        // Before lyrics arrive no caption is fed, and two passes still send only one request.
        assertEquals(List.of(), subtitlePass());
        assertEquals(List.of(), subtitlePass());
        assertEquals(List.of(new Message.LyricsRequest("track1")), Harness.sent(server, Message.LyricsRequest.class));
        Harness.send(server, new Message.Lyrics("track1", LINES));
        List<SubtitleOverlay.Caption> captions = subtitlePass();
        assertEquals("\u266a first line", captions.getFirst().text().getString());
        // With no speakers the caption sits at the camera's height of 65.6, not at the player's
        // feet at 64.
        assertEquals(65.6, captions.getFirst().location().y);
        assertTrue(hudText().isEmpty());

        Harness.send(server, new Message.StreamEnd(1, true));
        // Reopening at 6000 ms lands on the empty 5000 ms line, so the caption is the note alone,
        // placed at the speaker 3.5 blocks away rather than the one at -9.5. The same track is not
        // requested again.
        open(6000, new Message.Speaker(3.5, 64.5, 0.5, 16, Message.Channel.BOTH, 1),
                new Message.Speaker(-9.5, 64.5, 0.5, 16, Message.Channel.BOTH, 1));
        captions = subtitlePass();
        assertEquals("\u266a", captions.getFirst().text().getString());
        assertEquals(3.5, captions.getFirst().location().x);
        assertEquals(1, Harness.sent(server, Message.LyricsRequest.class).size());
    }

    @Test
    void withSubtitlesOffTheLineIsAHudPanelCutAtThreeRows() {
        Harness.lyrics(true);
        open(9500);
        Host.drawHud(320, 240);
        Harness.send(server, new Message.Lyrics("track1", LINES));
        List<String> rows = hudText();
        // At 9500 ms the long last line shows, cut to three rows.
        assertEquals(3, rows.size());
        assertTrue(rows.getFirst().endsWith("\u266a a long last line that"), rows.getFirst());
        assertTrue(subtitlePass().isEmpty());
        Harness.lyrics(false);
        assertTrue(hudText().isEmpty());
    }

    @Test
    void theLyricsKeyFlipsTheSettingShowsItAndPersistsIt() throws Exception {
        Harness.lyrics(false);
        assertEquals("Lyrics on screen: on", Harness.lyrics(true));
        ClientSettings next = new ClientSettings();
        next.load();
        assertTrue(next.lyrics());
        assertTrue(Files.readString(SETTINGS).contains("lyrics=true"));
    }

    @Test
    void aMissingOrUnreadableSettingsFileKeepsLyricsOff() throws Exception {
        // The real settings file is kept and written back in finally so the other tests still read
        // it.
        String kept = Files.readString(SETTINGS);
        try {
            Files.delete(SETTINGS);
            ClientSettings missing = new ClientSettings();
            missing.load();
            assertFalse(missing.lyrics());
            // A malformed unicode escape makes the properties text fail to load, and lyrics stay
            // off just as with no file.
            Files.writeString(SETTINGS, "lyrics=\\u00zz");
            ClientSettings unreadable = new ClientSettings();
            unreadable.load();
            assertFalse(unreadable.lyrics());
        } finally {
            Files.writeString(SETTINGS, kept);
        }
    }

    @Test
    void aLineIsTheLastStampAtOrBeforeThePosition() {
        // The chosen line is the last one stamped at or before the position: 999 ms comes before
        // every stamp and gives an empty string, 4999 still gives the first line, and 60 000 gives
        // the last.
        assertEquals("", Lyrics.at(LINES, 999));
        assertEquals("first line", Lyrics.at(LINES, 1000));
        assertEquals("first line", Lyrics.at(LINES, 4999));
        assertEquals(LINES.get(2).text(), Lyrics.at(LINES, 60_000));
    }
}
