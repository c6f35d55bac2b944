/*
 * Exposes playback as an MPRIS media player on the session bus. start launches a daemon reader
 * thread that connects, sends Hello and then loops over incoming messages; start waits up to three
 * seconds for the Hello reply before handing the service out. Incoming method calls are answered
 * by dispatch, and player commands are then passed to the consumer. publish, called from outside,
 * swaps the snapshot, claims or releases the bus name and emits PropertiesChanged. One lock guards
 * the snapshot, track path, serials and name state that both threads share, and any I/O failure
 * ends in fail, which stops the service for good.
 */
package com.prineto.navidromecraft.client.media;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Registers on the session bus as {@code org.mpris.MediaPlayer2.navidromecraft} so that
 * desktop shells and media-key daemons can observe playback and press play/pause/skip.
 * The D-Bus wire protocol is spoken over the session bus socket directly (see
 * {@code SessionBusConnection}).
 *
 * <p>Threading: commands arrive on a private reader thread and are relayed to the given
 * {@code onCommand} consumer. Published state and outgoing bus calls are guarded by one
 * lock, and a failing connection only stops the service.
 */
public final class MprisService implements DesktopMediaControls {
    /**
     * The name requested first; if another connection already holds it, a per-process variant is
     * used instead.
     */
    static final String BUS_NAME = "org.mpris.MediaPlayer2.navidromecraft";

    private static final System.Logger LOG = System.getLogger(MprisService.class.getName());
    /**
     * Bounds how long start blocks its caller while waiting for the bus to answer Hello.
     */
    private static final long START_TIMEOUT_MILLIS = 3_000L;
    private static final String DBUS = "org.freedesktop.DBus";
    private static final String DBUS_PATH = "/org/freedesktop/DBus";
    private static final String TRACK_PATH_PREFIX = "/com/prineto/navidromecraft/track/";
    private static final String ERROR_PREFIX = "org.freedesktop.DBus.Error.";
    /**
     * DO_NOT_QUEUE makes the bus answer at once with "exists" instead of queuing this connection
     * as a waiting owner, and that answer triggers the fallback name.
     */
    private static final int NAME_FLAG_DO_NOT_QUEUE = 0x4;
    /**
     * RequestName reply code meaning another connection owns the name; with DO_NOT_QUEUE set, this
     * is the reply the fallback looks for.
     */
    private static final long NAME_REPLY_EXISTS = 3L;

    private final SessionBusConnection connection;
    private final Consumer<MediaCommand> onCommand;
    private final Thread reader;
    /**
     * Counted down when Hello is accepted and again when the reader thread exits. A second
     * countDown on a released latch does nothing, so both paths may fire.
     */
    private final CountDownLatch helloDone = new CountDownLatch(1);
    private final Object lock = new Object();

    /**
     * Volatile because these are written on the reader thread and read by start, publish and close
     * without the lock.
     */
    private volatile boolean stopped;
    private volatile boolean helloAccepted;

    /**
     * The serials come from connection.send and are compared with replySerial in handle, to tell
     * the Hello and RequestName replies apart from other replies.
     */
    private int helloSerial;
    private NowPlaying current;
    /**
     * Changes only when a new track starts, so pausing and resuming keeps the same id.
     */
    private String trackPath = MprisProperties.NO_TRACK_PATH;
    /**
     * Only grows, giving each track a fresh path: the first is .../track/1, the next .../track/2.
     */
    private long trackCounter;
    private String busName = BUS_NAME;
    /**
     * True from the moment RequestName is sent until the name is released or the fallback retries;
     * it keeps publish from requesting the name on every update.
     */
    private boolean nameRequested;
    private int nameRequestSerial;

    private MprisService(SessionBusConnection connection, Path socket,
            Consumer<MediaCommand> onCommand) {
        this.connection = connection;
        this.onCommand = onCommand;
        // The reader thread owns connect and every read; as a daemon thread it cannot keep the JVM
        // alive.
        reader = new Thread(() -> run(socket), "NavidromeCraft-MPRIS");
        reader.setDaemon(true);
    }

    /**
     * Connects to the session bus and registers the service, returning null when any
     * part of it is unavailable. Never throws: the caller simply runs without desktop
     * controls.
     */
    public static MprisService start(Consumer<MediaCommand> onCommand) {
        // Catching Throwable means even errors such as linkage failures reach the caller as null
        // rather than as an exception.
        try {
            Path socket = SessionBusConnection.defaultSocketPath();
            // A null socket path means no session bus address is known.
            return socket == null ? null : start(socket, onCommand);
        } catch (Throwable t) {
            LOG.log(System.Logger.Level.DEBUG, "MPRIS unavailable", t);
            return null;
        }
    }

    /** Starts against an explicit bus socket; null when the bus is absent or refuses us. */
    static MprisService start(Path socket, Consumer<MediaCommand> onCommand) {
        MprisService service = null;
        try {
            service = new MprisService(new SessionBusConnection(), socket, onCommand);
            service.reader.start();
            // Returns the service only when Hello got a method return within the timeout. A
            // timeout, an error reply or an early reader exit all fall through to close.
            if (service.helloDone.await(START_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                    && service.helloAccepted) {
                return service;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            LOG.log(System.Logger.Level.DEBUG, "MPRIS unavailable", t);
        }
        if (service != null) {
            // Closes the socket and waits for the reader, so a half-started service is shut down.
            service.close();
        }
        return null;
    }

    /**
     * Updates the published state, emitting PropertiesChanged for the properties that
     * changed (playback status and track metadata).
     */
    @Override
    public void publish(NowPlaying state) {
        try {
            synchronized (lock) {
                // Equal snapshots send no signal, and once stopped every update is dropped.
                if (stopped || Objects.equals(state, current)) {
                    return;
                }
                NowPlaying previous = current;
                current = state;
                if (state == null) {
                    // Playback stopped: give up the bus name so shells drop the player.
                    // It is requested again on the next publish.
                    trackPath = MprisProperties.NO_TRACK_PATH;
                    if (nameRequested) {
                        nameRequested = false;
                        busCall("ReleaseName", DBusMessage.FLAG_NO_REPLY_EXPECTED, "s",
                                w -> w.writeString(busName));
                    }
                    return;
                }
                // Pausing the same track keeps trackPath, so only PlaybackStatus changes. A
                // different title, artist, album or duration counts as a new track and gets a new
                // id and new Metadata.
                boolean trackChanged = previous == null || !sameTrack(previous, state);
                if (trackChanged) {
                    trackPath = TRACK_PATH_PREFIX + (++trackCounter);
                }
                // Claims the bus name on the first non-null publish, and again after a null
                // publish released it. Does nothing while a request is outstanding.
                requestName();
                // Never empty here. The record differs from previous, so a same-track update must
                // differ in paused; the first publish after null fills both keys.
                Map<String, DBusWriter.Variant> changed = new LinkedHashMap<>();
                if (previous == null || previous.paused() != state.paused()) {
                    changed.put("PlaybackStatus",
                            DBusWriter.Variant.string(MprisProperties.playbackStatus(state)));
                }
                if (trackChanged) {
                    changed.put("Metadata", MprisProperties.metadata(state, trackPath));
                }
                // The body follows the PropertiesChanged signature sa{sv}as: the interface name,
                // the changed values, and an empty list of invalidated properties.
                DBusWriter body = new DBusWriter();
                body.writeString(MprisProperties.PLAYER_INTERFACE);
                body.writeDict(changed);
                body.writeStringArray(List.of());
                connection.send(DBusMessage.signal(MprisProperties.OBJECT_PATH,
                        MprisProperties.PROPERTIES_INTERFACE, "PropertiesChanged",
                        "sa{sv}as", body));
            }
        } catch (Throwable t) {
            // A send failure stops the service for good instead of reaching the caller.
            fail(t);
        }
    }

    @Override
    public void close() {
        stopped = true;
        // Closing the socket unblocks the reader's read(); the bus drops the name itself.
        connection.close();
        // The join is skipped when close runs on the reader thread itself, for example from the
        // command consumer, because a thread joining itself would only sit out the timeout.
        if (Thread.currentThread() != reader && reader.isAlive()) {
            try {
                reader.join(1_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void run(Path socket) {
        try {
            connection.connect(socket);
            synchronized (lock) {
                // Hello must be the first call on a new bus connection. Its serial is stored under
                // the lock so the reply check in handle sees it.
                helloSerial = busCall("Hello", 0, "", null);
            }
            while (!stopped) {
                // Blocks in read; the loop ends when stopped is set or when read throws after the
                // socket closes.
                handle(connection.read());
            }
        } catch (Throwable t) {
            fail(t);
        } finally {
            // Unblock a waiting start() if the bus closed before acknowledging Hello.
            stopped = true;
            connection.close();
            helloDone.countDown();
        }
    }

    private void handle(DBusMessage message) throws IOException {
        switch (message.type()) {
            case DBusMessage.METHOD_CALL -> {
                DBusMessage reply = dispatch(message);
                // Calls flagged as not expecting a reply get none, but their command is still
                // passed on below.
                if (!message.noReplyExpected()) {
                    connection.send(reply);
                }
                // The command is relayed only after the reply has been sent.
                MediaCommand command = commandFor(message);
                // Consumer exceptions are logged and swallowed, so one failing handler does not
                // end the reader loop.
                if (command != null && onCommand != null) {
                    try {
                        onCommand.accept(command);
                    } catch (RuntimeException e) {
                        LOG.log(System.Logger.Level.DEBUG, "media command handler failed", e);
                    }
                }
            }
            case DBusMessage.METHOD_RETURN -> {
                synchronized (lock) {
                    // A reply to Hello marks the connection usable and releases start.
                    if (message.replySerial() == helloSerial) {
                        helloAccepted = true;
                        helloDone.countDown();
                    } else if (message.replySerial() == nameRequestSerial
                            && nameRequested && busName.equals(BUS_NAME)
                            && message.signature().startsWith("u")
                            && message.bodyReader().readUInt32() == NAME_REPLY_EXISTS) {
                        // Another connection owns the fixed name: fall back to a
                        // per-instance name rather than losing MPRIS entirely.
                        nameRequested = false;
                        // With pid 4242, for example, the name becomes
                        // org.mpris.MediaPlayer2.navidromecraft.instance4242. The busName check
                        // above limits this fallback to one attempt.
                        busName = BUS_NAME + ".instance" + ProcessHandle.current().pid();
                        requestName();
                    }
                }
            }
            case DBusMessage.ERROR -> {
                if (message.replySerial() == helloSerial) {
                    // Throwing here ends the reader loop through fail, so start sees helloAccepted
                    // as false.
                    throw new IOException("session bus rejected Hello: " + message.errorName());
                }
            }
            default -> {
                // Signals from the bus carry nothing this service acts on.
            }
        }
    }

    /** Handles one incoming method call and returns the reply (or error) to send. */
    private DBusMessage dispatch(DBusMessage call) {
        try {
            // A call with no interface header is tried against each interface below in turn.
            String iface = call.iface();
            String member = call.member() == null ? "" : call.member();
            // Peer methods are answered on any object path.
            if (matches(iface, MprisProperties.PEER_INTERFACE)) {
                if (member.equals("Ping")) {
                    return call.methodReturn("", null);
                }
                if (member.equals("GetMachineId")) {
                    DBusWriter body = new DBusWriter();
                    // The reply is the file content with surrounding whitespace removed. A read
                    // failure becomes a Failed error through the IOException handler.
                    body.writeString(Files.readString(Path.of("/etc/machine-id")).trim());
                    return call.methodReturn("s", body);
                }
            }
            boolean ourObject = MprisProperties.OBJECT_PATH.equals(call.path());
            if (matches(iface, MprisProperties.INTROSPECTABLE_INTERFACE)
                    && member.equals("Introspect") && call.path() != null) {
                // Introspection answers for the object and for each ancestor path, so tools can
                // walk down from "/". Any other path falls through to UnknownObject.
                String xml = ourObject
                        ? MprisProperties.introspectionXml()
                        : MprisProperties.ancestorIntrospectionXml(call.path());
                if (xml != null) {
                    DBusWriter body = new DBusWriter();
                    body.writeString(xml);
                    return call.methodReturn("s", body);
                }
            }
            // Everything below applies only to OBJECT_PATH.
            if (!ourObject) {
                return call.error(ERROR_PREFIX + "UnknownObject",
                        "No such object " + call.path());
            }
            if (matches(iface, MprisProperties.PROPERTIES_INTERFACE)) {
                switch (member) {
                    case "Get" -> {
                        return getProperty(call);
                    }
                    case "GetAll" -> {
                        return getAllProperties(call);
                    }
                    case "Set" -> {
                        // Writes are acknowledged and ignored.
                        return call.methodReturn("", null);
                    }
                    default -> {
                    }
                }
            }
            if (matches(iface, MprisProperties.ROOT_INTERFACE)
                    && (member.equals("Raise") || member.equals("Quit"))) {
                // Acknowledged without acting.
                return call.methodReturn("", null);
            }
            if (matches(iface, MprisProperties.PLAYER_INTERFACE)) {
                switch (member) {
                    // Player calls get an empty reply. handle then maps the six transport methods
                    // to commands; Seek, SetPosition and OpenUri produce none.
                    case "PlayPause", "Play", "Pause", "Next", "Previous", "Stop", "Seek",
                            "SetPosition", "OpenUri" -> {
                        return call.methodReturn("", null);
                    }
                    default -> {
                    }
                }
            }
            // Reached for unknown members, and for known members sent on the wrong interface.
            return call.error(ERROR_PREFIX + "UnknownMethod",
                    "No method " + member + " on interface " + iface);
        } catch (DBusReader.MalformedException e) {
            return call.error(ERROR_PREFIX + "InvalidArgs", "Malformed arguments");
        } catch (IOException | RuntimeException e) {
            return call.error(ERROR_PREFIX + "Failed", "Request failed");
        }
    }

    /** The playback command a method call maps to, or null for everything else. */
    private static MediaCommand commandFor(DBusMessage call) {
        // Uses the same path and interface checks as dispatch, so a call with no interface header
        // still maps to a command.
        if (!MprisProperties.OBJECT_PATH.equals(call.path())
                || !matches(call.iface(), MprisProperties.PLAYER_INTERFACE) || call.member() == null) {
            return null;
        }
        return switch (call.member()) {
            case "PlayPause" -> MediaCommand.PLAY_PAUSE;
            case "Play" -> MediaCommand.PLAY;
            case "Pause" -> MediaCommand.PAUSE;
            case "Next" -> MediaCommand.NEXT;
            case "Previous" -> MediaCommand.PREVIOUS;
            case "Stop" -> MediaCommand.STOP;
            default -> null;
        };
    }

    private DBusMessage getProperty(DBusMessage call)
            throws DBusReader.MalformedException {
        // Get takes exactly two strings, the interface and then the property name; any other
        // signature becomes InvalidArgs.
        requireSignature(call, "ss");
        DBusReader args = call.bodyReader();
        String iface = args.readString();
        String name = args.readString();
        // For example, Get("org.mpris.MediaPlayer2.Player", "PlaybackStatus") while paused returns
        // a variant holding "Paused".
        Map<String, DBusWriter.Variant> properties = propertiesOf(iface);
        if (properties == null) {
            return call.error(ERROR_PREFIX + "UnknownInterface", "No interface " + iface);
        }
        DBusWriter.Variant value = properties.get(name);
        if (value == null) {
            return call.error(ERROR_PREFIX + "UnknownProperty", "No property " + name);
        }
        DBusWriter body = new DBusWriter();
        body.writeVariant(value);
        return call.methodReturn("v", body);
    }

    private DBusMessage getAllProperties(DBusMessage call)
            throws DBusReader.MalformedException {
        // GetAll takes only the interface name.
        requireSignature(call, "s");
        String iface = call.bodyReader().readString();
        Map<String, DBusWriter.Variant> properties = propertiesOf(iface);
        if (properties == null) {
            return call.error(ERROR_PREFIX + "UnknownInterface", "No interface " + iface);
        }
        DBusWriter body = new DBusWriter();
        body.writeDict(properties);
        return call.methodReturn("a{sv}", body);
    }

    /**
     * Property maps by interface; the interfaces without readable properties map to an
     * empty map (valid for GetAll), and unknown interfaces to null.
     */
    private Map<String, DBusWriter.Variant> propertiesOf(String iface) {
        // The root and player maps are rebuilt on each call. The player map is built under the
        // lock, so current and trackPath are read as a matching pair.
        return switch (iface) {
            case MprisProperties.ROOT_INTERFACE -> MprisProperties.root();
            case MprisProperties.PLAYER_INTERFACE -> {
                synchronized (lock) {
                    yield MprisProperties.player(current, trackPath);
                }
            }
            // These give an empty map, so Get on them returns UnknownProperty and GetAll returns
            // an empty dict.
            case MprisProperties.PROPERTIES_INTERFACE, MprisProperties.INTROSPECTABLE_INTERFACE,
                    MprisProperties.PEER_INTERFACE -> Map.of();
            default -> null;
        };
    }

    private static void requireSignature(DBusMessage call, String expected)
            throws DBusReader.MalformedException {
        if (!call.signature().equals(expected)) {
            throw new DBusReader.MalformedException("expected arguments of type " + expected);
        }
    }

    /** A call without an interface header matches any interface. */
    private static boolean matches(String requested, String iface) {
        return requested == null || requested.equals(iface);
    }

    /**
     * Sent once per claim. The serial is kept so handle can spot an "exists" reply and switch to
     * the fallback name; other replies are not inspected.
     */
    private void requestName() throws IOException {
        if (!nameRequested) {
            nameRequested = true;
            nameRequestSerial = busCall("RequestName", 0, "su",
                    w -> {
                        w.writeString(busName);
                        w.writeInt32(NAME_FLAG_DO_NOT_QUEUE);
                    });
        }
    }

    /**
     * Sends a method call to the bus daemon itself and returns the serial that send assigned.
     * Every caller holds the lock.
     */
    private int busCall(String member, int flags, String signature,
            Consumer<DBusWriter> args) throws IOException {
        DBusWriter body = new DBusWriter();
        if (args != null) {
            args.accept(body);
        }
        DBusMessage call = DBusMessage.methodCall(DBUS, DBUS_PATH, DBUS, member,
                signature, body);
        if (flags != 0) {
            // Nonzero flags mean rebuilding the message with the flags set, carrying over the
            // other header fields and the body.
            call = new DBusMessage(call.type(), flags, 0, 0, call.path(), call.iface(),
                    call.member(), null, call.destination(), null, call.signature(),
                    call.body(), call.order());
        }
        return connection.send(call);
    }

    /**
     * Compares every field except paused, so publish treats a pause toggle as the same track.
     */
    private static boolean sameTrack(NowPlaying a, NowPlaying b) {
        return Objects.equals(a.title(), b.title())
                && Objects.equals(a.artist(), b.artist())
                && Objects.equals(a.album(), b.album())
                && a.durationSeconds() == b.durationSeconds();
    }

    /**
     * Logs only the first failure, so later calls after a stop stay quiet. Closing the connection
     * also unblocks the reader's read.
     */
    private void fail(Throwable cause) {
        if (!stopped) {
            LOG.log(System.Logger.Level.DEBUG, "MPRIS connection ended", cause);
        }
        stopped = true;
        connection.close();
    }
}
