/*
 * Draws a music panel on the survival and creative inventory screens and turns right-clicks on it
 * into music actions. Every frame and every click rebuild the same Layout from the current mode,
 * the screen's geometry and whether effects are shown, so the buttons that are drawn are always
 * the buttons that are hit. register() stores the instance in a static field, which the static
 * hooks drawn() and clicked() read. It also adds a Fabric allow-click listener to each inventory
 * screen, and clicked() can be reached from a screen hook as well, so lastEvent and lastEventTaken
 * make the second path return the first answer. Clicks become ControlKeys actions, a local lyrics
 * toggle, a headphones/remote switch, or a Seek message sent to the server.
 */
package com.prineto.navidromecraft.client.ui;

import com.prineto.navidromecraft.client.ClientSettings;
import com.prineto.navidromecraft.client.NavidromeCraftClient;
import com.prineto.navidromecraft.client.audio.StreamManager;
import com.prineto.navidromecraft.client.audio.WornHeadphones;
import com.prineto.navidromecraft.client.input.ControlKeys;
import com.prineto.navidromecraft.client.media.NowPlaying;
import com.prineto.navidromecraft.client.mixin.ContainerScreenAccessor;
import com.prineto.navidromecraft.client.net.ProtocolPayload;
import com.prineto.navidromecraft.protocol.Message;
import com.prineto.navidromecraft.protocol.MessageCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Music controls drawn on the survival and creative inventory screens: a box
 * beside the inventory when there is room and no effects are shown, otherwise
 * a bar above it. Right-clicks on the buttons and the progress bar control the
 * headphones or the remote, whichever the panel shows.
 */
public final class InventoryControls {
    /**
     * GAP separates the panel from the inventory and the progress bar from the buttons; half of it
     * also separates the header text from the switch.
     */
    private static final int GAP = 4;
    private static final int PADDING = 4;
    private static final int BUTTON_SIZE = 18;
    private static final int BUTTON_SPACING = 1;
    private static final int LINE_HEIGHT = 10;
    private static final int PROGRESS_HEIGHT = 4;
    private static final int MAX_COVER = 96;
    private static final int MIN_COVER = 24;
    /**
     * The side box is used only when the inventory's right edge plus GAP plus this width still
     * fits on the screen.
     */
    private static final int SIDE_WIDTH = 104;
    private static final int SWITCH_SIZE = 11;
    private static final int SIDE_BUTTONS_PER_ROW = 5;
    private static final int ITEM_SIZE = 16;
    /**
     * The bar's height fits exactly: 4 padding, a 10-high text line at top+4, the progress bar at
     * top+14, a button row at top+21 to top+39, and 4 padding below.
     */
    private static final int TOP_HEIGHT = 43;
    /**
     * Extra distance kept above the creative screen so the bar clears its tabs.
     */
    private static final int CREATIVE_TABS = 28;
    /**
     * Colours are ARGB ints passed straight to fill, outline and text.
     */
    private static final int BACKGROUND = 0xE0101018;
    private static final int BORDER = 0xFF3A3A48;
    private static final int BUTTON = 0xFF8B8B8B;
    private static final int BUTTON_HOVER = 0xFFC6C6D8;
    private static final int PROGRESS_BACK = 0xFF24242E;
    private static final int PROGRESS_FILL = 0xFF29DFEB;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int TEXT_DIM = 0xFFB4B4C0;

    /** The registered instance, reached from the static screen hooks. */
    private static InventoryControls active;
    // One right-click per event instance, answered once even if several
    // click paths see the same event.
    private static MouseButtonEvent lastEvent;
    /**
     * The answer given for lastEvent; false until handle() returns.
     */
    private static boolean lastEventTaken;

    /** What the panel shows: the headphones the player wears or the remote. */
    private enum Mode {
        /**
         * idleIcon is the placeholder cover that drawCover shows when nothing is playing in that
         * mode.
         */
        HEADPHONES("Headphones", "headphones"),
        REMOTE("Remote", "speaker");

        final String label;
        final String idleIcon;

        Mode(String label, String idleIcon) {
            this.label = label;
            this.idleIcon = idleIcon;
        }
    }

    /** What a button does when clicked. */
    private enum Kind {
        CONTROL,
        LYRICS,
        SWITCH
    }

    /** One panel button, computed identically for drawing and clicking. */
    private record Button(int x, int y, int width, int height, String icon, String hint, Message.Action action,
            Kind kind) {
        /**
         * Half-open bounds, so two adjacent buttons never both contain the same point.
         */
        boolean contains(final double mouseX, final double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    /** The whole panel for one frame: box, rows, progress, the drawn buttons. */
    private record Layout(Mode mode, int left, int top, int width, int height, int headerTop, int coverTop,
            int coverSize, int textTop, int textLines, int progressLeft, int progressTop, int progressWidth,
            List<Button> buttons) {
        /**
         * The hit area reaches 2 px above and below the 4 px bar, making an 8 px tall target that
         * is easier to click.
         */
        boolean onProgress(final double mouseX, final double mouseY) {
            return mouseX >= progressLeft && mouseX < progressLeft + progressWidth
                    && mouseY >= progressTop - 2 && mouseY < progressTop + PROGRESS_HEIGHT + 2;
        }
    }

    private final StreamManager streams;
    private final ClientSettings settings;
    /**
     * Icon stacks cached by name, so each one is created only once and then reused on every frame.
     */
    private final Map<String, ItemStack> icons = new HashMap<>();
    /**
     * Honoured only while headphones are worn; mode() clears it once the remote is gone, so the
     * panel falls back to headphones.
     */
    private boolean showRemote;

    public InventoryControls(final StreamManager streams, final ClientSettings settings) {
        this.streams = streams;
        this.settings = settings;
    }

    /**
     * Must run before the static hooks do anything, because until then active is null and both
     * hooks return at once.
     */
    public void register() {
        active = this;
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) {
                // Fabric's allow-click returns false to cancel the click, hence the negation: a
                // click the panel takes never reaches the inventory.
                ScreenMouseEvents.allowMouseClick(screen).register((clicked, event) -> !clicked(clicked, event, "Fabric event"));
            }
        });
    }

    /** Draws the panel over the inventory screens. */
    public static void drawn(final Screen screen, final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        // Screens other than the two inventory screens are ignored, so other screens never get a
        // panel.
        if (active != null && (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen)) {
            active.draw(screen, graphics, mouseX, mouseY);
        }
    }

    /**
     * Returns null, meaning no panel, when there is no player, when the server cannot receive the
     * payload, or when there are neither worn headphones nor a remote. With headphones worn and a
     * remote present, showRemote picks the mode.
     */
    private Mode mode(final Minecraft client) {
        if (client.player == null || !ClientPlayNetworking.canSend(ProtocolPayload.TYPE)) {
            return null;
        }
        // The remote may have stopped since the switch was last shown.
        if (!streams.hasRemote()) {
            showRemote = false;
        }
        if (wearsHeadphones(client)) {
            return showRemote ? Mode.REMOTE : Mode.HEADPHONES;
        }
        return streams.hasRemote() ? Mode.REMOTE : null;
    }

    private static boolean wearsHeadphones(final Minecraft client) {
        return WornHeadphones.worn(client);
    }

    /**
     * The remote's title carries its label only when the label is not empty; otherwise the plain
     * mode label is used.
     */
    private String title(final Mode mode) {
        return mode == Mode.REMOTE && !streams.remoteLabel().isEmpty()
                ? "Remote: " + streams.remoteLabel() : mode.label;
    }

    private NowPlaying playing(final Mode mode) {
        return mode == Mode.HEADPHONES ? streams.headphonesNowPlaying() : streams.remoteNowPlaying();
    }

    private StreamManager.Position position(final Mode mode) {
        return mode == Mode.HEADPHONES ? streams.headphonesPosition() : streams.remotePosition();
    }

    /**
     * Each icon is a paper stack whose item model is replaced by navidromecraft:icon/<name>, so
     * the icon art comes from item models.
     */
    private ItemStack icon(final String name) {
        return icons.computeIfAbsent(name, key -> {
            final ItemStack stack = new ItemStack(Items.PAPER);
            stack.set(DataComponents.ITEM_MODEL, Identifier.parse(Message.ICON_MODEL_PREFIX + key));
            return stack;
        });
    }

    /**
     * The panel's buttons in order: icon, hint, action and kind of each;
     * noise cancel only for the headphones.
     */
    private List<Object[]> buttonSpecs(final Mode mode) {
        final NowPlaying playing = playing(mode);
        // With nothing playing this counts as paused, so the button offers Play.
        final boolean paused = playing == null || playing.paused();
        final boolean lyrics = settings.lyrics();
        final List<Object[]> specs = new ArrayList<>();
        specs.add(new Object[]{"previous", "Previous track", Message.Action.PREVIOUS, Kind.CONTROL});
        specs.add(new Object[]{paused ? "play" : "pause", paused ? "Play" : "Pause",
            Message.Action.PLAY_PAUSE, Kind.CONTROL});
        specs.add(new Object[]{"next", "Next track", Message.Action.NEXT, Kind.CONTROL});
        specs.add(new Object[]{"stop", "Stop", Message.Action.STOP, Kind.CONTROL});
        specs.add(new Object[]{"queue", "Open the music panel", Message.Action.OPEN_PANEL, Kind.CONTROL});
        final String volume = mode == Mode.REMOTE ? "Speaker volume"
                : "Headphones volume (" + streams.volumePercent() + "%)";
        specs.add(new Object[]{"volume_down", volume + ": down", Message.Action.VOLUME_DOWN, Kind.CONTROL});
        specs.add(new Object[]{"volume_up", volume + ": up", Message.Action.VOLUME_UP, Kind.CONTROL});
        specs.add(new Object[]{"heart_on", "Favourite: on or off", Message.Action.FAVOURITE, Kind.CONTROL});
        // The lyrics button has no network action; handle() toggles the client setting for it
        // instead.
        specs.add(new Object[]{lyrics ? "lyrics_on" : "lyrics_off",
            "Lyrics: " + (lyrics ? "on" : "off"), null, Kind.LYRICS});
        // Noise cancel exists only for headphones, so headphones get 10 buttons here and the
        // remote gets 9.
        if (mode == Mode.HEADPHONES) {
            final boolean noiseCancel = streams.noiseCancelRequested();
            specs.add(new Object[]{noiseCancel ? "noise_cancel_on" : "noise_cancel_off",
                "Noise cancel: " + (noiseCancel ? "on" : "off"), Message.Action.NOISE_CANCEL, Kind.CONTROL});
        }
        return specs;
    }

    /**
     * Returns null when mode() gives none or the screen does not expose its position through
     * ContainerScreenAccessor; draw() and clicked() both do nothing in that case.
     */
    private Layout layout(final Screen screen) {
        final Minecraft client = Minecraft.getInstance();
        final Mode mode = mode(client);
        if (mode == null || !(screen instanceof final ContainerScreenAccessor window)) {
            return null;
        }
        final List<Object[]> specs = buttonSpecs(mode);
        // The switch appears only when both targets exist. switchSpec always points to the mode
        // that is not being shown.
        final boolean switchable = wearsHeadphones(client) && streams.hasRemote();
        final Object[] switchSpec = mode == Mode.REMOTE
                ? new Object[]{"headphones", "Switch to your headphones", null, Kind.SWITCH}
                : new Object[]{"speaker", "Switch to the Remote: " + streams.remoteLabel(), null, Kind.SWITCH};
        final String discoverHint = "AudioMuse: your fingerprint and song mixes";

        // Beside the inventory when there is room and no effects are shown;
        // otherwise a single-row bar above it (above the tabs in creative).
        final int right = window.navidromecraft$leftPos() + window.navidromecraft$imageWidth() + GAP;
        final boolean effectsShown = client.player != null && !client.player.getActiveEffects().isEmpty();
        // Effects shown beside the inventory would overlap the side box, so they force the bar
        // above it.
        final boolean side = !effectsShown && right + SIDE_WIDTH <= screen.width;
        final int left, width, top, height, perRow;
        if (side) {
            left = right;
            width = SIDE_WIDTH;
            top = window.navidromecraft$topPos();
            height = window.navidromecraft$imageHeight();
            perRow = SIDE_BUTTONS_PER_ROW;
        } else {
            final int above = screen instanceof CreativeModeInventoryScreen ? CREATIVE_TABS : 0;
            // In the bar, AudioMuse and the switch join the single row.
            specs.add(new Object[]{"audiomuse", discoverHint, Message.Action.OPEN_AUDIOMUSE, Kind.CONTROL});
            if (switchable) {
                specs.add(switchSpec);
            }
            // In the bar every spec sits in one row. With headphones and a switch that is 10+1+1 =
            // 12 buttons, so the width is max(imageWidth, 8 + 12*18 + 11) = max(imageWidth, 235).
            perRow = specs.size();
            width = Math.max(window.navidromecraft$imageWidth(),
                    2 * PADDING + perRow * BUTTON_SIZE + (perRow - 1) * BUTTON_SPACING);
            final int centered = window.navidromecraft$leftPos()
                    + (window.navidromecraft$imageWidth() - width) / 2;
            // Math.clamp throws when min exceeds max, so the upper bound is held at 0 or more for
            // a bar wider than the screen.
            left = Math.clamp(centered, 0, Math.max(0, screen.width - width));
            height = TOP_HEIGHT;
            // Never above y=1, even when the inventory sits too close to the top of the screen.
            top = Math.max(1, window.navidromecraft$topPos() - above - height - GAP);
        }
        // The ceiling of specs over perRow, plus one extra row in the side box for the wide
        // AudioMuse button. Side headphones: 10 specs at 5 per row gives 2 rows + 1 = 3, so the
        // buttons start 4 + 54 + 2 = 60 px above the box bottom.
        final int rows = (specs.size() + perRow - 1) / perRow + (side ? 1 : 0);
        final int buttonsTop = top + height - PADDING - rows * BUTTON_SIZE - (rows - 1) * BUTTON_SPACING;
        final int rowWidth = perRow * BUTTON_SIZE + (perRow - 1) * BUTTON_SPACING;
        // The row is centred: in the side box rowWidth = 5*18 + 4 = 94, so the row starts 5 px in
        // from the 104 px width.
        final int buttonsLeft = left + (width - rowWidth) / 2;
        final List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < specs.size(); i++) {
            final Object[] spec = specs.get(i);
            // i % perRow gives the column and i / perRow the row, both stepping 19 px.
            buttons.add(new Button(buttonsLeft + (i % perRow) * (BUTTON_SIZE + BUTTON_SPACING),
                    buttonsTop + (i / perRow) * (BUTTON_SIZE + BUTTON_SPACING),
                    BUTTON_SIZE, BUTTON_SIZE, (String) spec[0], (String) spec[1],
                    (Message.Action) spec[2], (Kind) spec[3]));
        }
        // This button takes the last of the rows counted above and is as wide as a full row.
        if (side) {
            // Full-width AudioMuse button along the bottom.
            buttons.add(new Button(buttonsLeft, top + height - PADDING - BUTTON_SIZE, rowWidth,
                    BUTTON_SIZE, "audiomuse", discoverHint, Message.Action.OPEN_AUDIOMUSE, Kind.CONTROL));
        }
        // The small switch sits in the header's top-right corner, 2 px higher than the padding.
        if (side && switchable) {
            buttons.add(new Button(left + width - PADDING - SWITCH_SIZE, top + PADDING - 2,
                    SWITCH_SIZE, SWITCH_SIZE, (String) switchSpec[0], (String) switchSpec[1],
                    null, Kind.SWITCH));
        }
        // The progress bar ends 3 px above the GAP over the top button row.
        final int progressTop = buttonsTop - GAP - 3;
        if (!side) {
            // headerTop -1 tells draw() there is no header, and coverSize 0 means no cover; the
            // bar has a single text line at top+PADDING.
            return new Layout(mode, left, top, width, height, -1, 0, 0,
                    top + PADDING, 1, left + PADDING, progressTop, width - 2 * PADDING, buttons);
        }
        // The side box has room for a header, a cover and two text lines.
        final int textTop = progressTop - 3 - 2 * LINE_HEIGHT;
        final int headerTop = top + PADDING;
        final int coverTop = headerTop + LINE_HEIGHT + 1;
        // The cover fills the space between header and text, up to 96. For a box 166 high:
        // buttonsTop = top+106, progressTop = top+99, textTop = top+76, coverTop = top+15, so
        // coverSize = min(96, 58) = 58. Anything under 24 hides the cover.
        final int coverSize = Math.min(MAX_COVER, textTop - 3 - coverTop);
        return new Layout(mode, left, top, width, height, headerTop, coverTop,
                coverSize < MIN_COVER ? 0 : coverSize, textTop, 2,
                left + PADDING, progressTop, width - 2 * PADDING, buttons);
    }

    private void draw(final Screen screen, final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        final Layout bar = layout(screen);
        if (bar == null) {
            return;
        }
        final Font font = Minecraft.getInstance().font;
        graphics.fill(bar.left(), bar.top(), bar.left() + bar.width(), bar.top() + bar.height(), BACKGROUND);
        graphics.outline(bar.left(), bar.top(), bar.width(), bar.height(), BORDER);
        if (bar.headerTop() >= 0) {
            // Width is always reserved for the switch, even when no switch is shown, so the title
            // never runs under it.
            final int room = bar.width() - 2 * PADDING - SWITCH_SIZE - GAP / 2;
            graphics.text(font, font.plainSubstrByWidth(title(bar.mode()), room),
                    bar.left() + PADDING, bar.headerTop(), TEXT_DIM);
        }

        String hint = null;
        for (final Button button : bar.buttons()) {
            final boolean hovered = button.contains(mouseX, mouseY);
            graphics.fill(button.x(), button.y(), button.x() + button.width(), button.y() + button.height(),
                    hovered ? BUTTON_HOVER : BUTTON);
            // Height tells the full 18 px buttons apart from the 11 px switch.
            if (button.height() == BUTTON_SIZE) {
                graphics.fakeItem(icon(button.icon()), button.x() + 1, button.y() + 1);
                if (button.width() > BUTTON_SIZE) {
                    // The wide side-panel AudioMuse button: icon plus label.
                    graphics.text(font, "AudioMuse",
                            button.x() + BUTTON_SIZE + 3, button.y() + (BUTTON_SIZE - font.lineHeight) / 2, TEXT);
                }
            } else {
                // Smaller buttons (the switch) scale the icon to fit.
                final float scale = (button.height() - 2) / (float) ITEM_SIZE;
                graphics.pose().pushMatrix();
                graphics.pose().translate(button.x() + 1, button.y() + 1);
                graphics.pose().scale(scale, scale);
                graphics.fakeItem(icon(button.icon()), 0, 0);
                graphics.pose().popMatrix();
            }
            if (hovered) {
                // If several buttons were hovered, the last one's hint would win; only one tooltip
                // is set.
                hint = button.hint();
            }
        }

        final NowPlaying playing = playing(bar.mode());
        final StreamManager.Position position = position(bar.mode());
        if (bar.coverSize() > 0) {
            drawCover(graphics, bar, playing, position);
        }
        final int textWidth = bar.width() - 2 * PADDING;
        // Seeking, meaning the mouse is over a progress bar with a known duration, replaces the
        // first line with the jump target.
        final boolean seeking = bar.onProgress(mouseX, mouseY) && position != null && position.durationMillis() > 0;
        String first, second = "";
        if (hint != null) {
            graphics.setTooltipForNextFrame(font, Component.literal(hint), mouseX, mouseY);
        }
        if (seeking) {
            first = "Jump to " + time(seekTarget(bar, position, mouseX));
        } else if (playing == null) {
            first = "Nothing playing";
        } else {
            first = playing.title();
            second = playing.artist() == null ? "" : playing.artist();
            // The one-line bar merges the title, the track and the artist, because it has no
            // header and no second line.
            if (bar.textLines() == 1) {
                first = title(bar.mode()) + ": " + first + (second.isEmpty() ? "" : " - " + second);
            }
        }
        graphics.text(font, font.plainSubstrByWidth(first, textWidth),
                bar.left() + PADDING, bar.textTop(), seeking ? TEXT : playing == null ? TEXT_DIM : TEXT);
        if (bar.textLines() > 1) {
            // Second line: the artist, or the times while seeking or without an artist.
            final String times = position == null ? ""
                    : time(position.positionMillis())
                    + (position.durationMillis() > 0 ? " / " + time(position.durationMillis()) : "");
            // The second line shows the artist, or the times when seeking or when there is no
            // artist; with no position it is empty.
            final String line = seeking || second.isEmpty() ? times : second;
            graphics.text(font, font.plainSubstrByWidth(line, textWidth),
                    bar.left() + PADDING, bar.textTop() + LINE_HEIGHT, TEXT_DIM);
        }

        // The progress bar is a control too: click to jump there.
        graphics.fill(bar.progressLeft(), bar.progressTop(),
                bar.progressLeft() + bar.progressWidth(), bar.progressTop() + PROGRESS_HEIGHT, PROGRESS_BACK);
        if (position != null && position.durationMillis() > 0) {
            // The fraction is clamped so a position past the duration never overfills the bar. For
            // 90000 of 180000 ms on a 96 px bar the fill is 48 px.
            final double done = Math.max(0.0, Math.min(1.0, position.positionMillis() / (double) position.durationMillis()));
            graphics.fill(bar.progressLeft(), bar.progressTop(),
                    bar.progressLeft() + (int) Math.round(done * bar.progressWidth()),
                    bar.progressTop() + PROGRESS_HEIGHT, PROGRESS_FILL);
        }
    }

    /** The side panel's cover art: the cover texture, or an icon placeholder. */
    private void drawCover(final GuiGraphicsExtractor graphics, final Layout bar, final NowPlaying playing,
            final StreamManager.Position position) {
        final int size = bar.coverSize();
        final int left = bar.left() + (bar.width() - size) / 2;
        final int top = bar.coverTop();
        final String coverId = position == null ? null : position.coverId();
        // The large cover texture is preferred, then the normal one; the coverId may be null, in
        // which case both lookups are made with null.
        Identifier cover = streams.covers().largeTexture(coverId);
        if (cover == null) {
            cover = streams.covers().texture(coverId);
        }
        if (cover != null) {
            graphics.blit(cover, left, top, left + size, top + size,
                    0.0f, 1.0f, 0.0f, 1.0f);
            return;
        }
        graphics.fill(left, top, left + size, top + size, PROGRESS_BACK);
        // Never below full item size: a 96 px cover gives scale 3, so 48 px are drawn and the icon
        // is offset 24 px to centre it.
        final float scale = Math.max(1.0f, size / 32.0f);
        final float drawn = ITEM_SIZE * scale;
        graphics.pose().pushMatrix();
        graphics.pose().translate(left + (size - drawn) / 2.0f, top + (size - drawn) / 2.0f);
        graphics.pose().scale(scale, scale);
        // An album placeholder while a track has no cover texture; the mode's idle icon when
        // nothing plays.
        graphics.fakeItem(icon(playing == null ? bar.mode().idleIcon : "album"), 0, 0);
        graphics.pose().popMatrix();
    }

    /**
     * For progressLeft 10, width 96 and mouseX 58 the fraction is 0.5, so a duration of 180000 ms
     * gives a target of 90000; clicks past either end are clamped to 0 or the full duration.
     */
    private static long seekTarget(final Layout bar, final StreamManager.Position position, final double mouseX) {
        final double fraction = Math.max(0.0, Math.min(1.0, (mouseX - bar.progressLeft()) / (double) bar.progressWidth()));
        return Math.round(fraction * position.durationMillis());
    }

    /**
     * 65000 ms gives "1:05". Values below -999 ms are floored to 0:00, and values from -999 ms up
     * divide to 0 anyway.
     */
    private static String time(final long millis) {
        final long seconds = Math.max(0, millis / 1000);
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }

    /**
     * Click hook called from the screen; true when the panel took the click.
     * Deduplicated per event instance because the same click may also arrive
     * through the Fabric screen event.
     */
    public static boolean clicked(final Screen screen, final MouseButtonEvent event) {
        // The path string only labels log lines.
        return clicked(screen, event, "screen hook");
    }

    private static boolean clicked(final Screen screen, final MouseButtonEvent event, final String path) {
        // Only button 1, the right button, is handled; left clicks always pass through to the
        // inventory.
        if (active == null || event.button() != 1
                || !(screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen)) {
            return false;
        }
        // Matching is by identity, so only the same event object reuses the stored answer; an
        // equal but separate event is handled again.
        if (event == lastEvent) {
            return lastEventTaken;
        }
        lastEvent = event;
        // The flag is reset before the layout is built, so a null layout is remembered as not
        // taken.
        lastEventTaken = false;
        final Layout bar = active.layout(screen);
        if (bar == null) {
            return false;
        }
        lastEventTaken = handle(bar, event, path);
        return lastEventTaken;
    }

    /**
     * Buttons are tested first, then the progress bar, and finally the box itself. An action fires
     * only for the first button that contains the point.
     */
    private static boolean handle(final Layout bar, final MouseButtonEvent event, final String path) {
        final boolean remote = bar.mode() == Mode.REMOTE;
        for (final Button button : bar.buttons()) {
            if (button.contains(event.x(), event.y())) {
                click();
                switch (button.kind()) {
                    case CONTROL -> {
                        NavidromeCraftClient.LOGGER.info("{} control clicked by {}: {}", bar.mode().label, path, button.action());
                        // The remote flag tells ControlKeys whether the action is for the speaker
                        // or the headphones.
                        ControlKeys.send(button.action(), remote);
                    }
                    case LYRICS -> NavidromeCraftClient.LOGGER.info("{} control clicked by {}: lyrics {}", bar.mode().label, path,
                            active.settings.toggleLyrics() ? "on" : "off");
                    case SWITCH -> {
                        // Flipping showRemote takes effect on the next layout, through mode().
                        active.showRemote = !remote;
                        NavidromeCraftClient.LOGGER.info("Music bar switched to {}", remote ? "Headphones" : "Remote");
                    }
                }
                return true;
            }
        }
        final StreamManager.Position position = active.position(bar.mode());
        // Seeking needs a known, positive duration, just like the drawn seek hint.
        if (bar.onProgress(event.x(), event.y()) && position != null && position.durationMillis() > 0) {
            final long target = seekTarget(bar, position, event.x());
            click();
            NavidromeCraftClient.LOGGER.info("{} seek clicked by {}: {} ms", bar.mode().label, path, target);
            // The seek goes to the server as an encoded Seek message carrying the target and the
            // remote flag.
            ClientPlayNetworking.send(new ProtocolPayload(MessageCodec.encode(new Message.Seek(target, remote))));
            return true;
        }
        // Keep clicks from bleeding through onto the inventory beneath.
        return event.x() >= bar.left() && event.x() < bar.left() + bar.width()
                && event.y() >= bar.top() && event.y() < bar.top() + bar.height();
    }

    /**
     * Every taken button or seek click plays the UI click sound at pitch 1.
     */
    private static void click() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }
}
