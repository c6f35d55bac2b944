/*
 * Checks the now-playing toast and label shown for a streamed track, and the two
 * NowPlayingToastMixin handlers that replace the game's song name and now-playing text. The
 * handlers are called by reflection and report through callback objects. Toasts are counted
 * relative to the count before the test, so earlier toasts do not matter.
 */
package com.prineto.navidromecraft.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.prineto.navidromecraft.client.Harness;
import com.prineto.navidromecraft.protocol.Message;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import standin.Host;
import standin.Server;

class MusicToastsTest {
    private final ToastManager toasts = Minecraft.getInstance().gui.toastManager();

    @AfterEach
    void leave() {
        Harness.leave();
    }

    private static void handler(String name, Object... args) throws Exception {
        // Loads the mixin class by name and calls its static handler with a null target.
        Harness.callHandler(Class.forName("com.prineto.navidromecraft.client.mixin.NowPlayingToastMixin"), null, name, args);
    }

    @Test
    void aNewlyHeardTrackToastsOnceAndSilenceClearsTheLabel() throws Exception {
        Server server = Harness.joinServer();
        int before = toasts.nowPlayingToasts();
        Harness.send(server, new Message.StreamOpen(1, 0, "Title", "Artist", "", 60, "", "t1", false, List.of()));
        Host.tick(3);
        assertEquals("Artist - Title", MusicToasts.label());
        assertEquals(before + 1, toasts.nowPlayingToasts());

        // While a track is heard, the song-name handler returns the mod's key, and the text
        // handler turns that key into the Artist - Title label.
        CallbackInfoReturnable<String> song = new CallbackInfoReturnable<>("getCurrentSongName", true);
        handler("navidromecraft$currentSong", song);
        assertEquals("navidromecraft.now_playing", song.getReturnValue());
        CallbackInfoReturnable<Component> text = new CallbackInfoReturnable<>("getNowPlayingString", true);
        handler("navidromecraft$nowPlayingText", "navidromecraft.now_playing", text);
        assertEquals("Artist - Title", text.getReturnValue().getString());

        Harness.send(server, new Message.StreamEnd(1, true));
        Host.tick(1);
        assertNull(MusicToasts.label());
        // After the stream ends the label is null and the callback is left uncancelled, so the
        // game's own answer stands.
        CallbackInfoReturnable<String> vanilla = new CallbackInfoReturnable<>("getCurrentSongName", true);
        handler("navidromecraft$currentSong", vanilla);
        assertFalse(vanilla.isCancelled());
        // A new stream id for the same track id counts as newly heard and toasts again.
        Harness.send(server, new Message.StreamOpen(2, 0, "Title", "Artist", "", 60, "", "t1", false, List.of()));
        Host.tick(1);
        assertEquals(before + 2, toasts.nowPlayingToasts());
    }
}
