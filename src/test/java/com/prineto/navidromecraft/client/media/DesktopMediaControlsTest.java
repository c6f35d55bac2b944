/*
 * Checks the desktop media integration on a D-Bus session bus. While a stream plays, the client
 * serves an MPRIS player under MprisService.BUS_NAME, and the tests query it with dbus-send. They
 * poll with await, because name ownership and property changes show up asynchronously. Further
 * tests drive MprisService directly for name clashes, and check that DBusMessage encodes and
 * decodes in both byte orders, that DBusReader rejects malformed input, and which media-key
 * backend may start.
 */
package com.prineto.navidromecraft.client.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prineto.navidromecraft.client.Harness;
import com.prineto.navidromecraft.protocol.Message;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Server;

/** The desktop side of each test is Debian's dbus-send on the session bus the tests started. */
class DesktopMediaControlsTest {
    /**
     * The object path the player is served on; a call to any other path gets UnknownObject.
     */
    private static final String PLAYER = "/org/mpris/MediaPlayer2";

    @AfterEach
    void leave() {
        Harness.leave();
    }

    /**
     * Runs dbus-send and returns its stdout and stderr merged, so D-Bus error names show up in the
     * text. The output is read to the end before waitFor, so a full pipe cannot block the process.
     */
    private static String dbusSend(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("dbus-send", "--session", "--print-reply"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    /**
     * Asks the bus daemon whether any connection owns the name. Checked exceptions become
     * IllegalStateException so the method can sit inside a BooleanSupplier.
     */
    private static boolean owned(String name) {
        try {
            return dbusSend("--dest=org.freedesktop.DBus", "/org/freedesktop/DBus",
                    "org.freedesktop.DBus.NameHasOwner", "string:" + name).contains("boolean true");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads one property of the org.mpris.MediaPlayer2.Player interface, as dbus-send prints it.
     */
    private static String property(String name) throws IOException, InterruptedException {
        return dbusSend("--dest=" + MprisService.BUS_NAME, PLAYER, "org.freedesktop.DBus.Properties.Get",
                "string:org.mpris.MediaPlayer2.Player", "string:" + name);
    }

    /**
     * Runs up to 60 rounds, each ticking the client and sleeping 50 ms, so a condition has about
     * three seconds to become true before the final assertion fails.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Host.tick(1);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Joins a server and opens stream 1 with no speakers, then waits for the bus name to be owned.
     */
    private static Server playing() throws InterruptedException {
        Server server = Harness.joinServer();
        Harness.send(server, new Message.StreamOpen(1, 0, "Title", "Artist", "Album", 180, "", "t1", false, List.of()));
        Host.tick(1);
        await(() -> owned(MprisService.BUS_NAME));
        return server;
    }

    @Test
    void aHeadphonesStreamIsPublishedOnTheBusUntilItEnds() throws Exception {
        Server server = playing();
        assertTrue(property("PlaybackStatus").contains("\"Playing\""));
        String metadata = property("Metadata");
        assertTrue(metadata.contains("\"Title\"") && metadata.contains("\"Artist\"")
                && metadata.contains("int64 180000000"), metadata);
        Harness.send(server, new Message.StreamPause(1, true));
        Host.tick(1);
        await(() -> {
            try {
                return property("PlaybackStatus").contains("\"Paused\"");
            } catch (IOException | InterruptedException e) {
                // A failed dbus-send counts as "not paused yet", so polling goes on instead of
                // aborting.
                return false;
            }
        });
        Harness.send(server, new Message.StreamEnd(1, true));
        await(() -> !owned(MprisService.BUS_NAME));
    }

    @Test
    void transportCallsFromTheDesktopBecomeControlsAndUnknownOnesErrors() throws Exception {
        Server server = playing();
        // The four calls go out without waiting on the client; await then requires four Control
        // messages, in call order and each with a false flag.
        for (String method : List.of("PlayPause", "Next", "Previous", "Stop")) {
            dbusSend("--dest=" + MprisService.BUS_NAME, PLAYER, "org.mpris.MediaPlayer2.Player." + method);
        }
        await(() -> Harness.sent(server, Message.Control.class).size() == 4);
        assertEquals(List.of(new Message.Control(Message.Action.PLAY_PAUSE, false),
                new Message.Control(Message.Action.NEXT, false), new Message.Control(Message.Action.PREVIOUS, false),
                new Message.Control(Message.Action.STOP, false)), Harness.sent(server, Message.Control.class));
        // A method the service does not handle is answered with UnknownMethod, and the player
        // method on another path with UnknownObject.
        assertTrue(dbusSend("--dest=" + MprisService.BUS_NAME, PLAYER, "org.mpris.MediaPlayer2.Player.Shuffle")
                .contains("org.freedesktop.DBus.Error.UnknownMethod"));
        assertTrue(dbusSend("--dest=" + MprisService.BUS_NAME, "/elsewhere", "org.mpris.MediaPlayer2.Player.Next")
                .contains("org.freedesktop.DBus.Error.UnknownObject"));
    }

    @Test
    void aTakenNameFallsBackToAPerProcessName() throws Exception {
        NowPlaying song = new NowPlaying("T", "A", "B", 10, false);
        // Two services share one socket. The first publish takes the shared name; the second finds
        // it taken and uses the name with ".instance" and this process id appended. After both
        // close, the shared name is free again.
        MprisService first = MprisService.start(SessionBusConnection.defaultSocketPath(), null);
        MprisService second = MprisService.start(SessionBusConnection.defaultSocketPath(), null);
        try {
            first.publish(song);
            await(() -> owned(MprisService.BUS_NAME));
            second.publish(song);
            await(() -> owned(MprisService.BUS_NAME + ".instance" + ProcessHandle.current().pid()));
        } finally {
            first.close();
            second.close();
        }
        await(() -> !owned(MprisService.BUS_NAME));
    }

    @Test
    void messagesRoundTripInEitherByteOrder() throws Exception {
        // Encodes a call with serial 5 and the string "hi" as its body. totalLength must give the
        // full size from the fixed header alone, since a reader needs that before it reads the
        // rest. Type 1 is a D-Bus method call.
        DBusWriter body = new DBusWriter();
        body.writeString("hi");
        byte[] little = DBusMessage.methodCall("dest.name", "/a", "i.f", "M", "s", body).encode(5);
        byte[] fixed = Arrays.copyOf(little, DBusMessage.FIXED_HEADER_LENGTH);
        assertEquals(little.length, DBusMessage.totalLength(fixed));
        DBusMessage decoded = DBusMessage.decode(little);
        assertEquals(List.of(1, 5, "/a", "i.f", "M", "dest.name", "s"), List.of(decoded.type(), decoded.serial(),
                decoded.path(), decoded.iface(), decoded.member(), decoded.destination(), decoded.signature()));
        assertEquals("hi", decoded.bodyReader().readString());

        // The same call as a big-endian peer sends it: path, member and signature fields, body "hi".
        ByteBuffer big = ByteBuffer.allocate(63).order(ByteOrder.BIG_ENDIAN);
        big.put(new byte[] {'B', 1, 0, 1}).putInt(7).putInt(9).putInt(39);
        big.put(new byte[] {1, 1, 'o', 0}).putInt(2).put(new byte[] {'/', 'a', 0, 0, 0, 0, 0, 0});
        big.put(new byte[] {3, 1, 's', 0}).putInt(1).put(new byte[] {'M', 0, 0, 0, 0, 0, 0, 0});
        big.put(new byte[] {8, 1, 'g', 0, 1, 's', 0, 0}).putInt(2).put(new byte[] {'h', 'i', 0});
        // The same decode handles both arrays, so it must take the byte order from the message
        // itself.
        DBusMessage call = DBusMessage.decode(big.array());
        assertEquals(List.of(9, "/a", "M", "s", "hi"), List.of(call.serial(), call.path(), call.member(),
                call.signature(), call.bodyReader().readString()));
    }

    @Test
    void malformedDataIsRejected() {
        // Each array fails a different check: a boolean of 2, where D-Bus allows only 0 or 1; a
        // string of length 2 whose third byte is not NUL; an array claiming 100 bytes with 4 left;
        // and a signature 70 arrays deep, past the D-Bus limit of 32.
        byte[] two = {2, 0, 0, 0};
        assertThrows(DBusReader.MalformedException.class, () -> new DBusReader(two, ByteOrder.LITTLE_ENDIAN).readBoolean());
        byte[] noNul = {2, 0, 0, 0, 'h', 'i', 'x'};
        assertThrows(DBusReader.MalformedException.class, () -> new DBusReader(noNul, ByteOrder.LITTLE_ENDIAN).readString());
        byte[] overrun = {100, 0, 0, 0, 1, 0, 0, 0};
        assertThrows(DBusReader.MalformedException.class, () -> new DBusReader(overrun, ByteOrder.LITTLE_ENDIAN).readValue("ai"));
        byte[] deep = new byte[8];
        assertThrows(DBusReader.MalformedException.class,
                () -> new DBusReader(deep, ByteOrder.LITTLE_ENDIAN).readValue("a".repeat(70) + "i"));
    }

    @Test
    void withoutTheWindowsApiTheMediaKeysDoNotStart() {
        // isWindows decides from the OS name string alone. Here WindowsMediaKeys.start returns
        // null, while a default session bus socket path is still found.
        assertTrue(DesktopMediaControls.isWindows("Windows 11"));
        assertFalse(DesktopMediaControls.isWindows("Linux"));
        assertNull(WindowsMediaKeys.start(command -> { }));
        assertNotNull(SessionBusConnection.defaultSocketPath());
    }
}
