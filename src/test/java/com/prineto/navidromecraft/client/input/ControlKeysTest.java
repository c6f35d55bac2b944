/*
 * Checks that clicking each mod key binding makes the client send one Control message with that
 * key's action and a false flag. It also checks that nothing is sent once the server unregisters
 * the main channel. Expected messages are collected in click order, because the iteration order of
 * Map.of is unspecified.
 */
package com.prineto.navidromecraft.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prineto.navidromecraft.client.Harness;
import com.prineto.navidromecraft.protocol.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Server;

class ControlKeysTest {
    /**
     * Maps each binding's suffix after "key.navidromecraft." to the action its click must send;
     * all ten mod keys are covered.
     */
    private static final Map<String, Message.Action> KEYS = Map.of(
            "panel", Message.Action.OPEN_PANEL, "audiomuse", Message.Action.OPEN_AUDIOMUSE,
            "play_pause", Message.Action.PLAY_PAUSE, "next", Message.Action.NEXT,
            "previous", Message.Action.PREVIOUS, "stop", Message.Action.STOP,
            "volume_up", Message.Action.VOLUME_UP, "volume_down", Message.Action.VOLUME_DOWN,
            "noise_cancel", Message.Action.NOISE_CANCEL, "favourite", Message.Action.FAVOURITE);

    @AfterEach
    void leave() {
        Harness.leave();
    }

    @Test
    void eachKeyPressSendsItsControlOnceAndNothingWithoutTheChannel() {
        Server server = Harness.joinServer();
        List<Message.Control> expected = new ArrayList<>();
        for (Map.Entry<String, Message.Action> key : KEYS.entrySet()) {
            KeyMapping.ALL.get("key.navidromecraft." + key.getKey()).click();
            Host.tick(2);
            expected.add(new Message.Control(key.getValue(), false));
        }
        // Two clicks before one tick must still give two NEXT controls, so presses are counted and
        // not merged.
        KeyMapping.ALL.get("key.navidromecraft.next").click();
        KeyMapping.ALL.get("key.navidromecraft.next").click();
        Host.tick(1);
        expected.add(new Message.Control(Message.Action.NEXT, false));
        expected.add(new Message.Control(Message.Action.NEXT, false));
        assertEquals(expected, Harness.sent(server, Message.Control.class));

        // With Harness.MAIN unregistered, the stop click sends nothing and the sent list stays as
        // it was.
        server.unregister(Harness.MAIN);
        KeyMapping.ALL.get("key.navidromecraft.stop").click();
        Host.tick(1);
        assertEquals(expected, Harness.sent(server, Message.Control.class));
    }
}
