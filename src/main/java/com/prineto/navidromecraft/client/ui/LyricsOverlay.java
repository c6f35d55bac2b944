/*
 * Shows the lyric line for the heard track, looked up in the stream manager's lyrics at the
 * track's current play position. register stores the instance in a static field so the static
 * subtitle hook can reach it, and attaches draw as a HUD element. Only one path shows the line at
 * a time: with the Subtitles option on, feedCaptions pushes it into the subtitle strip as a
 * made-up sound; with it off, draw paints it in a bottom-right panel. Both paths return early when
 * caption yields null.
 */
package com.prineto.navidromecraft.client.ui;

import com.prineto.navidromecraft.client.ClientSettings;
import com.prineto.navidromecraft.client.audio.StreamManager;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.SubtitleOverlay;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The current lyric line of the heard track:
 * <ul>
 * <li><b>Caption</b> — with the game's <i>Subtitles</i> option on, it joins
 *     the vanilla subtitle strip as a music caption ({@link #feedCaptions}),
 *     placed at the speaker, or at the listener when there is none.</li>
 * <li><b>HUD line</b> — with subtitles off, it is drawn as a small panel in
 *     the bottom-right corner of the HUD.</li>
 * </ul>
 */
public final class LyricsOverlay {
    private static final Identifier ID = Identifier.fromNamespaceAndPath("navidromecraft", "lyrics");
    private static final String NOTE = "\u266a";  // ♪ — shown before the line, set off a touch

    // Effectively unlimited range for a caption on the subtitle strip.
    private static final float CAPTION_RANGE = 1_000_000F;
    private static final RandomSource RANDOM = RandomSource.create();

    private static final int MAX_WIDTH = 200;
    private static final int MAX_ROWS = 3;
    private static final int ROW_HEIGHT = 10;
    private static final int PADDING = 2;
    private static final int BOTTOM_OFFSET = 35;   // keep clear of the hotbar
    private static final int RIGHT_MARGIN = 2;
    private static final float BACKGROUND_OPACITY = 0.8F;
    private static final int TEXT = 0xFFFFFFFF;

    /**
     * Set by register and null until then; the static hook does nothing while it is null, and a
     * later register replaces the earlier instance.
     */
    private static LyricsOverlay active;

    private final StreamManager streams;
    private final ClientSettings settings;

    public LyricsOverlay(StreamManager streams, ClientSettings settings) {
        this.streams = streams;
        this.settings = settings;
    }

    /** Register as the mixin-facing overlay instance and attach the HUD element. */
    public void register() {
        active = this;
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, ID,
                (graphics, deltaTracker) -> draw(graphics));
    }

    /** The ♪-prefixed line for the heard track, or null. */
    private String caption() {
        // Null when the lyrics setting is off or no track is heard, which also skips the lyric
        // lookup.
        var heard = settings.lyrics() ? streams.heardTrack() : null;
        var line = heard == null ? null
                : streams.lyrics().line(heard.trackId(), heard.positionMillis());
        // No line at this position means no caption at all, on either path.
        if (line == null) return null;
        // An empty line yields the note alone rather than null, so the caption stays up; a line
        // "hello" yields the note, a space, then "hello".
        return line.isEmpty() ? NOTE : NOTE + " " + line;
    }

    private static boolean subtitlesOn(Minecraft client) {
        return client.options.showSubtitles().get();
    }

    /**
     * {@link SubtitleOverlay} hook: joins the vanilla subtitle strip with the
     * current lyric line while subtitles are on.
     */
    public static void feedCaptions(SubtitleOverlay overlay) {
        Minecraft client = Minecraft.getInstance();
        LyricsOverlay lyrics = active;
        // Does nothing before register has run, or while subtitles are off, since draw covers that
        // case.
        if (lyrics == null || !subtitlesOn(client)) return;
        String line = lyrics.caption();
        // The heard track is read again here for its speaker position; both it and the line must
        // be present.
        StreamManager.Heard heard = lyrics.streams.heardTrack();
        if (line == null || heard == null) return;

        // Positioned at the speaker, or at the listener when there is none.
        Vec3 at = heard.speaker() != null ? heard.speaker()
                : client.getSoundManager().getListenerTransform().position();
        // Built only to hand to the subtitle overlay: it supplies the position at, in the records
        // category, with no attenuation.
        SoundInstance sound = new SimpleSoundInstance(
                Identifier.fromNamespaceAndPath("navidromecraft", "lyrics"), SoundSource.RECORDS,
                1F, 1F, RANDOM, false, 0, SoundInstance.Attenuation.NONE, at.x, at.y, at.z, false);
        // Caption supplies the lyric text as the subtitle of these sound events.
        overlay.onPlaySound(sound,
                new Caption(Component.literal(line)), CAPTION_RANGE);
    }

    /** Carries a caption's text as the sound's subtitle. */
    private static final class Caption extends WeighedSoundEvents {
        private final Component text;

        Caption(Component text) {
            // The parent gets no subtitle; getSubtitle is overridden below to return the lyric
            // text instead.
            super(Identifier.fromNamespaceAndPath("navidromecraft", "lyrics"), null);
            this.text = text;
        }

        @Override
        public Component getSubtitle() {
            return text;
        }
    }

    private void draw(GuiGraphicsExtractor graphics) {
        // With subtitles on, the line already rides the subtitle strip.
        Minecraft client = Minecraft.getInstance();
        if (subtitlesOn(client)) return;

        String line = caption();
        if (line == null) return;

        Font font = client.font;
        // Rows wrap at 200 pixels or half the GUI width, whichever is less: a GUI 320 wide wraps
        // at 160, one 480 wide at 200.
        List<FormattedCharSequence> rows = font.split(Component.literal(line),
                Math.min(MAX_WIDTH, graphics.guiWidth() / 2));
        if (rows.size() > MAX_ROWS) rows = rows.subList(0, MAX_ROWS);   // truncate, never scroll

        // The panel is as wide as the widest row.
        int width = 0;
        for (FormattedCharSequence row : rows) width = Math.max(width, font.width(row));

        int right = graphics.guiWidth() - RIGHT_MARGIN;
        // Anchored at the right edge and growing left: the widest row plus padding on both sides.
        int left = right - width - (PADDING * 2);
        int bottom = graphics.guiHeight() - BOTTOM_OFFSET;
        // Grows upward from 35 above the GUI bottom; two rows on a GUI 240 high give bottom 205
        // and top 205 - 20 - 2 = 183, so the rows sit at 185 and 195.
        int top = bottom - rows.size() * ROW_HEIGHT - PADDING;

        // Flat translucent panel in the game's text background shade.
        graphics.fill(left, top, right, bottom,
                client.options.getBackgroundColor(BACKGROUND_OPACITY));

        // Rows are right-aligned.
        int textY = top + PADDING;
        for (FormattedCharSequence row : rows) {
            // Each row's x is the right edge less padding less that row's own width.
            graphics.text(font, row, right - PADDING - font.width(row), textY, TEXT);
            textY += ROW_HEIGHT;
        }
    }
}
