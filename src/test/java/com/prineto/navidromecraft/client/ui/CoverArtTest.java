/*
 * Checks cover art on chest panels and in the cover cache. A slot whose item names a cover in its
 * custom model data makes the client send a CoverRequest. A received Cover becomes a numbered
 * texture drawn over the slot, and hovering the slot replaces the vanilla tooltip with a preview
 * panel beside the window. Other tests drive CoverArt directly: the cap on pending requests,
 * covers that arrive empty or unreadable, and least-recently-used release past 400 textures, each
 * ending with reset.
 */
package com.prineto.navidromecraft.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prineto.navidromecraft.client.ChestScreen;
import com.prineto.navidromecraft.client.Harness;
import com.prineto.navidromecraft.protocol.Message;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemLore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Server;

class CoverArtTest {
    private final TextureManager textures = Minecraft.getInstance().getTextureManager();
    private Server server;

    @BeforeEach
    void join() {
        server = Harness.joinServer();
    }

    @AfterEach
    void leave() {
        Harness.leave();
    }

    /**
     * Builds a paper item whose custom model data string is "navidromecraft:cover/" plus the cover
     * id, with a name and lore lines, in a slot at (x, 18).
     */
    private static Slot panelSlot(int x, String cover, String name, String... lore) {
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(List.of("navidromecraft:cover/" + cover)));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        stack.set(DataComponents.LORE, new ItemLore(List.of(lore).stream().map(Component::literal).toList()));
        Slot slot = new Slot(new SimpleContainer(), x, 18);
        slot.set(stack);
        return slot;
    }

    @Test
    void chestPanelsShowTheirCoversAndThePreviewReplacesTheTooltip() {
        ChestMenu menu = new ChestMenu();
        Slot album = panelSlot(8, "abc", "Album", "Artist", "", "Right-click: play");
        Slot plain = new Slot(new SimpleContainer(), 26, 18);
        plain.set(new ItemStack(Items.PAPER));
        menu.slots.addAll(List.of(album, plain));
        ChestScreen chest = new ChestScreen(menu, 427, 240);
        chest.draw();
        // The first draw asks for "abc" once with the flag false; the plain paper slot names no
        // cover, so it asks for nothing.
        assertEquals(List.of(new Message.CoverRequest("abc", false)), Harness.sent(server, Message.CoverRequest.class));
        Harness.send(server, new Message.Cover("abc", false, Harness.png()));
        List<String> drawn = chest.draw();
        // The slot at (8, 18) is offset by the window origin (125, 37) for a 427 by 240 screen, so
        // the cover covers 133 to 149 across and 55 to 71 down. The texture number is matched by
        // pattern because the cache assigns it.
        int x = 125 + 8, y = 37 + 18;
        assertTrue(drawn.stream().anyMatch(line -> line.matches("blit navidromecraft:cover/\\d+ " + x + " " + y
                + " " + (x + 16) + " " + (y + 16))), drawn.toString());
        assertTrue(drawn.contains("vanilla tooltip"));

        // Hovering the album draws a dark panel from x 305 to 409 with the title and the first
        // lore line as artist, and shows the click lore under a "Clicks" heading at the top left.
        // It also sends a second request for "abc" with the flag set.
        chest.hover(album);
        drawn = chest.draw();
        assertTrue(drawn.contains("fill 305 37 409 203 e0101018"), drawn.toString());
        assertTrue(drawn.contains("text 309 141 Album"), drawn.toString());
        assertTrue(drawn.contains("text 309 153 Artist"), drawn.toString());
        assertTrue(drawn.contains("text 13 41 Clicks") && drawn.contains("text 13 51 Right-click: play"), drawn.toString());
        assertTrue(!drawn.contains("vanilla tooltip"));
        assertTrue(Harness.sent(server, Message.CoverRequest.class).contains(new Message.CoverRequest("abc", true)));

        chest.hover(plain);
        assertTrue(chest.draw().contains("vanilla tooltip"));
    }

    @Test
    void thePreviewGoesRightOrLeftOfTheWindowOrNowhere() {
        ChestMenu menu = new ChestMenu();
        Slot album = panelSlot(8, "abc", "Album", "Artist", "", "Help");
        menu.slots.add(album);
        ChestScreen chest = new ChestScreen(menu, 427, 240);
        chest.hover(album);
        // With the window placed at 240, the panel sits to its left, from 132 to 236. Lore with no
        // click line shows "Help" and no Clicks heading, and a 240-wide screen has no room on
        // either side, so the vanilla tooltip comes back.
        chest.place(240);
        List<String> drawn = chest.draw();
        assertTrue(drawn.contains("fill 132 37 236 203 e0101018"), drawn.toString());
        assertTrue(drawn.stream().noneMatch(line -> line.endsWith(" Clicks")));
        assertTrue(drawn.stream().anyMatch(line -> line.endsWith(" Help")));
        ChestScreen narrow = new ChestScreen(menu, 240, 240);
        narrow.hover(album);
        assertTrue(narrow.draw().contains("vanilla tooltip"));
    }

    @Test
    void requestsAreCappedAtSixAndAbsentCoversAreNeverAskedAgain() {
        // Eight misses send only six requests. Answering three covers (one PNG, one empty, one
        // unreadable) lets the two waiting requests go out, for eight in all. The empty and
        // unreadable covers are then remembered as absent, so asking for them again sends nothing.
        CoverArt covers = new CoverArt();
        for (int i = 0; i < 8; i++) assertNull(covers.texture("c" + i));
        assertEquals(6, Harness.sent(server, Message.CoverRequest.class).size());
        covers.accept(new Message.Cover("c0", false, Harness.png()));
        covers.accept(new Message.Cover("c1", false, new byte[0]));
        covers.accept(new Message.Cover("c2", false, new byte[] {1, 2, 3}));
        assertEquals(8, Harness.sent(server, Message.CoverRequest.class).size());
        assertNotNull(covers.texture("c0"));
        assertNull(covers.texture("c1"));
        assertNull(covers.texture("c2"));
        assertEquals(8, Harness.sent(server, Message.CoverRequest.class).size());
        covers.reset();
    }

    @Test
    void pastFourHundredTexturesTheLeastRecentlyUsedIsReleased() {
        CoverArt covers = new CoverArt();
        // 401 covers go one past the limit of 400. Touching c0 after c1 arrives makes c1 the least
        // recently used, so cover/1 is released while cover/0 and cover/400 stay. Asking for c1
        // again sends exactly one new request.
        for (int i = 0; i < 401; i++) {
            covers.accept(new Message.Cover("c" + i, false, Harness.png()));
            if (i == 1) covers.texture("c0");
        }
        assertNotNull(textures.getTexture(Identifier.fromNamespaceAndPath("navidromecraft", "cover/0")));
        assertNull(textures.getTexture(Identifier.fromNamespaceAndPath("navidromecraft", "cover/1")));
        assertNotNull(textures.getTexture(Identifier.fromNamespaceAndPath("navidromecraft", "cover/400")));
        int before = Harness.sent(server, Message.CoverRequest.class).size();
        assertNull(covers.texture("c1"));
        assertEquals(before + 1, Harness.sent(server, Message.CoverRequest.class).size());
        covers.reset();
    }
}
