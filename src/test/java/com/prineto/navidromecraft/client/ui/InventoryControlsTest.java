package com.prineto.navidromecraft.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prineto.navidromecraft.client.Harness;
import com.prineto.navidromecraft.client.PanelScreen;
import com.prineto.navidromecraft.client.mixin.ContainerScreenAccessor;
import com.prineto.navidromecraft.protocol.Message;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Server;

class InventoryControlsTest {
    private final SoundEngine sounds = Minecraft.getInstance().getSoundManager().getSoundEngine();
    private Server server;

    /** The creative inventory with the mod's accessor, as Mixin gives it. */
    static final class CreativeScreen extends CreativeModeInventoryScreen implements ContainerScreenAccessor {
        CreativeScreen(int width) {
            super(new InventoryMenu());
            // Lays the screen out at the given width and a fixed height of 400, the same height
            // the narrow panel test uses.
            init(width, 400);
        }

        @Override public int navidromecraft$leftPos() { return leftPos; }
        @Override public int navidromecraft$topPos() { return topPos; }
        @Override public int navidromecraft$imageWidth() { return imageWidth; }
        @Override public int navidromecraft$imageHeight() { return imageHeight; }
        @Override public Slot navidromecraft$hoveredSlot() { return hoveredSlot; }
    }

    @BeforeEach
    void join() {
        server = Harness.joinServer();
        Harness.player(0, 64, 0, "navidromecraft:headphones");
        Harness.send(server, new Message.StreamOpen(1, 0, "Title", "Artist", "", 100, "", "t1", false, List.of()));
        Host.tick(1);
    }

    @AfterEach
    void leave() {
        Harness.leave();
        sounds.stopAll();
    }

    /** The progress bar as drawn: {left, top, width}. */
    private static int[] progressBar(PanelScreen panel) {
        // Finds the bar as the fill in this colour that is exactly 4 px tall. A fill line carries
        // x1, y1, x2, y2 and the colour, so the width is x2 minus x1. Returns null when no such
        // fill is drawn.
        for (String line : panel.draw(0, 0)) {
            String[] parts = line.split(" ");
            if (parts[0].equals("fill") && parts[5].equals("ff24242e")
                    && Integer.parseInt(parts[4]) - Integer.parseInt(parts[2]) == 4) {
                int left = Integer.parseInt(parts[1]);
                return new int[] {left, Integer.parseInt(parts[2]), Integer.parseInt(parts[3]) - left};
            }
        }
        return null;
    }

    private static boolean rightClickAt(PanelScreen panel, double x, double y) {
        // Sends button 1, the button the panel treats as a control click; button 0 is left for the
        // inventory.
        return panel.click(new MouseButtonEvent(x, y, 1, 0));
    }

    @Test
    void rightClicksOnThePanelControlTheMusicAndOtherClicksReachTheInventory() {
        PanelScreen panel = new PanelScreen();
        assertTrue(panel.rightClick("next"));
        assertEquals(List.of(new Message.Control(Message.Action.NEXT, false)), Harness.sent(server, Message.Control.class));
        assertTrue(sounds.started().stream().anyMatch(sound -> sound.getIdentifier().getPath().equals("ui.button.click")));

        int[] next = panel.icon("next");
        // A button-0 click on the next icon and a button-1 click away from the panel both return
        // false, so they pass on and send no second Control.
        assertFalse(panel.click(new MouseButtonEvent(next[0], next[1], 0, 0)));
        assertFalse(rightClickAt(panel, 10, 10));
        assertEquals(1, Harness.sent(server, Message.Control.class).size());

        int[] bar = progressBar(panel);
        // The middle of the bar is half of the 100-second track, so the seek asks for 50 000 ms.
        assertTrue(rightClickAt(panel, bar[0] + bar[2] / 2.0, bar[1] + 1));
        assertEquals(List.of(new Message.Seek(50_000, false)), Harness.sent(server, Message.Seek.class));

        // The icon shows the current lyrics setting, so the test toggles from whichever state it
        // finds and expects the opposite icon.
        boolean lyrics = panel.icon("lyrics_on") != null;
        assertTrue(panel.rightClick(lyrics ? "lyrics_on" : "lyrics_off"));
        assertNotNull(panel.icon(lyrics ? "lyrics_off" : "lyrics_on"));
    }

    @Test
    void theSideBoxNeedsRoomAndNoEffectsElseTheBarGoesAboveClearOfCreativeTabs() {
        PanelScreen side = new PanelScreen();
        // With room and no effects, the side box puts next and audiomuse on different rows; an
        // active effect moves them onto one bar.
        assertNotEquals(side.icon("next")[1], side.icon("audiomuse")[1]);
        Minecraft.getInstance().player.getActiveEffects().add(new MobEffectInstance("speed"));
        assertEquals(side.icon("next")[1], side.icon("audiomuse")[1]);
        Minecraft.getInstance().player.getActiveEffects().clear();

        PanelScreen narrow = new PanelScreen();
        // At 300 px wide there is no room for the side box, so the controls share one row.
        narrow.init(300, 400);
        int barTop = narrow.icon("next")[1];
        assertEquals(barTop, narrow.icon("audiomuse")[1]);
        GuiGraphicsExtractor creative = new GuiGraphicsExtractor(300, 400);
        InventoryControls.drawn(new CreativeScreen(300), creative, 0, 0);
        // The fourth field of the item line is the icon's top.
        int creativeTop = creative.lines().stream().filter(line -> line.startsWith("item navidromecraft:icon/next "))
                .map(line -> Integer.parseInt(line.split(" ")[3])).findFirst().orElseThrow();
        // The creative window is 30 px shorter, so its top sits 15 px lower; the tabs take 28 more.
        assertEquals(barTop + 15 - 28, creativeTop);
    }

    @Test
    void theRemoteTakesThePanelWhenSwitchedToOrWhenNoHeadphonesAreWorn() {
        Harness.send(server, new Message.RemoteStatus(true, "Hall", "Remote song", "", "", 180, "", 65_000, true, true));
        PanelScreen panel = new PanelScreen();
        // The speaker view shows the remote's room and position: 65 000 ms of a 180-second track
        // prints as 1:05 / 3:00, and no noise-cancel icon is drawn.
        assertTrue(panel.rightClick("speaker"));
        assertTrue(panel.draw(0, 0).stream().anyMatch(line -> line.endsWith(" Remote: Hall")));
        assertEquals("1:05 / 3:00", panel.times());
        assertNull(panel.icon("noise_cancel_off"));
        panel.rightClick("stop");
        assertEquals(List.of(new Message.Control(Message.Action.STOP, true)), Harness.sent(server, Message.Control.class));
        assertTrue(panel.rightClick("headphones"));
        assertNotNull(panel.icon("noise_cancel_off"));

        // Without headphones the remote view still shows; a status whose first field is false
        // empties the panel.
        Harness.player(0, 64, 0);
        assertTrue(panel.draw(0, 0).stream().anyMatch(line -> line.endsWith(" Remote: Hall")));
        Harness.send(server, new Message.RemoteStatus(false, "", "", "", "", 0, "", 0, false, false));
        assertTrue(panel.draw(0, 0).isEmpty());
    }

    @Test
    void seekingIsClampedToTheTrack() {
        PanelScreen panel = new PanelScreen();
        int[] bar = progressBar(panel);
        // The left edge seeks to 0, and a point just short of the right edge lands within 100 ms
        // of the 100 000 ms end without passing it.
        rightClickAt(panel, bar[0], bar[1]);
        rightClickAt(panel, bar[0] + bar[2] - 0.01, bar[1]);
        List<Message.Seek> seeks = Harness.sent(server, Message.Seek.class);
        assertEquals(0, seeks.get(0).positionMillis());
        assertTrue(seeks.get(1).positionMillis() > 99_900 && seeks.get(1).positionMillis() <= 100_000);
    }
}
