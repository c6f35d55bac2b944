/*
 * Describes the exported MPRIS object as plain data for the D-Bus layer: the interface names and
 * object path, the property maps for the root and player interfaces, and the introspection XML
 * that advertises those same interfaces. The maps are built fresh on each call from the NowPlaying
 * snapshot and track path that the caller passes in. The class keeps no state, so any thread may
 * call it. LinkedHashMap keeps insertion order, so GetAll replies list properties in the order
 * written here.
 */
package com.prineto.navidromecraft.client.media;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pure MPRIS description: property maps, metadata, and introspection XML. */
final class MprisProperties {
    /**
     * Incoming calls are matched exactly against these names, so they must keep the MPRIS and
     * D-Bus spellings byte for byte.
     */
    static final String ROOT_INTERFACE = "org.mpris.MediaPlayer2";
    static final String PLAYER_INTERFACE = ROOT_INTERFACE + ".Player";
    static final String PROPERTIES_INTERFACE = "org.freedesktop.DBus.Properties";
    static final String INTROSPECTABLE_INTERFACE = "org.freedesktop.DBus.Introspectable";
    static final String PEER_INTERFACE = "org.freedesktop.DBus.Peer";
    static final String OBJECT_PATH = "/org/mpris/MediaPlayer2";
    /**
     * Reported as mpris:trackid when nothing is playing; MPRIS reserves this path to mean "no
     * track".
     */
    static final String NO_TRACK_PATH = OBJECT_PATH + "/TrackList/NoTrack";

    /**
     * Prepended to both the full and the ancestor introspection documents; its final newline puts
     * the node element on its own line.
     */
    private static final String DOCTYPE = """
            <!DOCTYPE node PUBLIC "-//freedesktop//DTD D-BUS Object Introspection 1.0//EN"
             "http://www.freedesktop.org/standards/dbus/1.0/introspect.dtd">
            """;

    private MprisProperties() {
    }

    /**
     * All values are constant. Raise and Quit are unavailable and there is no track list, which
     * matches dispatch only acknowledging those calls. Each call returns a new map.
     */
    static Map<String, DBusWriter.Variant> root() {
        Map<String, DBusWriter.Variant> properties = new LinkedHashMap<>();
        properties.put("CanQuit", DBusWriter.Variant.bool(false));
        properties.put("CanRaise", DBusWriter.Variant.bool(false));
        properties.put("HasTrackList", DBusWriter.Variant.bool(false));
        properties.put("Identity", DBusWriter.Variant.string("NavidromeCraft"));
        properties.put("DesktopEntry", DBusWriter.Variant.string(""));
        properties.put("SupportedUriSchemes", DBusWriter.Variant.stringArray(List.of()));
        properties.put("SupportedMimeTypes", DBusWriter.Variant.stringArray(List.of()));
        return properties;
    }

    /**
     * Only PlaybackStatus and Metadata depend on the arguments. Rate, volume, loop and shuffle are
     * fixed, and the Can* flags offer next, previous, play and pause but not seeking. With a null
     * state the result reports Stopped and the NoTrack id, and trackPath is ignored.
     */
    static Map<String, DBusWriter.Variant> player(NowPlaying state, String trackPath) {
        Map<String, DBusWriter.Variant> properties = new LinkedHashMap<>();
        properties.put("PlaybackStatus", DBusWriter.Variant.string(playbackStatus(state)));
        properties.put("LoopStatus", DBusWriter.Variant.string("None"));
        properties.put("Rate", DBusWriter.Variant.float64(1.0));
        properties.put("Shuffle", DBusWriter.Variant.bool(false));
        properties.put("Metadata", metadata(state, trackPath));
        properties.put("Volume", DBusWriter.Variant.float64(1.0));
        // Seeking is unsupported, so the position is always reported as zero.
        properties.put("Position", DBusWriter.Variant.int64(0L));
        properties.put("MinimumRate", DBusWriter.Variant.float64(1.0));
        properties.put("MaximumRate", DBusWriter.Variant.float64(1.0));
        properties.put("CanGoNext", DBusWriter.Variant.bool(true));
        properties.put("CanGoPrevious", DBusWriter.Variant.bool(true));
        properties.put("CanPlay", DBusWriter.Variant.bool(true));
        properties.put("CanPause", DBusWriter.Variant.bool(true));
        properties.put("CanSeek", DBusWriter.Variant.bool(false));
        properties.put("CanControl", DBusWriter.Variant.bool(true));
        return properties;
    }

    /**
     * A null state means no snapshot is published; otherwise the paused flag picks between the
     * other two MPRIS status strings, so paused=true gives "Paused".
     */
    static String playbackStatus(NowPlaying state) {
        if (state == null) {
            return "Stopped";
        }
        return state.paused() ? "Paused" : "Playing";
    }

    /**
     * Builds the player Metadata dict. Unknown duration, empty artist and empty album are
     * omitted.
     */
    static DBusWriter.Variant metadata(NowPlaying state, String trackPath) {
        // The trackid is always present; the other keys are added only when they carry a value.
        Map<String, DBusWriter.Variant> entries = new LinkedHashMap<>();
        if (state == null) {
            // With no snapshot the dict holds only the NoTrack id.
            entries.put("mpris:trackid", DBusWriter.Variant.objectPath(NO_TRACK_PATH));
            return DBusWriter.Variant.dict(entries);
        }
        entries.put("mpris:trackid", DBusWriter.Variant.objectPath(trackPath));
        // mpris:length is in microseconds, so a 215-second track gives 215 * 1_000_000 =
        // 215000000. The long literal makes the product 64-bit, so long durations do not overflow
        // int.
        if (state.durationSeconds() > 0) {
            entries.put("mpris:length", DBusWriter.Variant.int64(state.durationSeconds() * 1_000_000L));
        }
        // The title is always written, with null turned into an empty string, so clients always
        // find the key.
        entries.put("xesam:title", DBusWriter.Variant.string(state.title() == null ? "" : state.title()));
        if (state.artist() != null && !state.artist().isEmpty()) {
            // xesam:artist is a list of strings, so the single artist goes in as a one-element
            // array.
            entries.put("xesam:artist", DBusWriter.Variant.stringArray(List.of(state.artist())));
        }
        if (state.album() != null && !state.album().isEmpty()) {
            entries.put("xesam:album", DBusWriter.Variant.string(state.album()));
        }
        return DBusWriter.Variant.dict(entries);
    }

    /**
     * Full introspection document for OBJECT_PATH, declaring the methods, signals and properties
     * that dispatch answers. The property types declared here mirror the variants that root() and
     * player() produce, for example Metadata as a{sv} and Position as x (int64).
     */
    static String introspectionXml() {
        return DOCTYPE
                + "<node>\n"
                + " <interface name=\"" + PEER_INTERFACE + "\">\n"
                + "  <method name=\"Ping\"/>\n"
                + "  <method name=\"GetMachineId\"><arg name=\"machine_uuid\" type=\"s\""
                + " direction=\"out\"/></method>\n"
                + " </interface>\n"
                + " <interface name=\"" + INTROSPECTABLE_INTERFACE + "\">\n"
                + "  <method name=\"Introspect\"><arg name=\"xml_data\" type=\"s\""
                + " direction=\"out\"/></method>\n"
                + " </interface>\n"
                + " <interface name=\"" + PROPERTIES_INTERFACE + "\">\n"
                + "  <method name=\"Get\"><arg name=\"interface_name\" type=\"s\""
                + " direction=\"in\"/><arg name=\"property_name\" type=\"s\" direction=\"in\"/>"
                + "<arg name=\"value\" type=\"v\" direction=\"out\"/></method>\n"
                + "  <method name=\"GetAll\"><arg name=\"interface_name\" type=\"s\""
                + " direction=\"in\"/><arg name=\"properties\" type=\"a{sv}\""
                + " direction=\"out\"/></method>\n"
                + "  <method name=\"Set\"><arg name=\"interface_name\" type=\"s\""
                + " direction=\"in\"/><arg name=\"property_name\" type=\"s\" direction=\"in\"/>"
                + "<arg name=\"value\" type=\"v\" direction=\"in\"/></method>\n"
                + "  <signal name=\"PropertiesChanged\"><arg name=\"interface_name\" type=\"s\"/>"
                + "<arg name=\"changed_properties\" type=\"a{sv}\"/>"
                + "<arg name=\"invalidated_properties\" type=\"as\"/></signal>\n"
                + " </interface>\n"
                + " <interface name=\"" + ROOT_INTERFACE + "\">\n"
                + "  <method name=\"Raise\"/>\n"
                + "  <method name=\"Quit\"/>\n"
                + property("CanQuit", "b", "read")
                + property("CanRaise", "b", "read")
                + property("HasTrackList", "b", "read")
                + property("Identity", "s", "read")
                + property("DesktopEntry", "s", "read")
                + property("SupportedUriSchemes", "as", "read")
                + property("SupportedMimeTypes", "as", "read")
                + " </interface>\n"
                + " <interface name=\"" + PLAYER_INTERFACE + "\">\n"
                + "  <method name=\"Next\"/>\n"
                + "  <method name=\"Previous\"/>\n"
                + "  <method name=\"Pause\"/>\n"
                + "  <method name=\"PlayPause\"/>\n"
                + "  <method name=\"Stop\"/>\n"
                + "  <method name=\"Play\"/>\n"
                + "  <method name=\"Seek\"><arg name=\"Offset\" type=\"x\" direction=\"in\"/></method>\n"
                + "  <method name=\"SetPosition\"><arg name=\"TrackId\" type=\"o\" direction=\"in\"/>"
                + "<arg name=\"Position\" type=\"x\" direction=\"in\"/></method>\n"
                + "  <method name=\"OpenUri\"><arg name=\"Uri\" type=\"s\" direction=\"in\"/></method>\n"
                + "  <signal name=\"Seeked\"><arg name=\"Position\" type=\"x\"/></signal>\n"
                + property("PlaybackStatus", "s", "read")
                + property("LoopStatus", "s", "readwrite")
                + property("Rate", "d", "readwrite")
                + property("Shuffle", "b", "readwrite")
                + property("Metadata", "a{sv}", "read")
                + property("Volume", "d", "readwrite")
                + property("Position", "x", "read")
                + property("MinimumRate", "d", "read")
                + property("MaximumRate", "d", "read")
                + property("CanGoNext", "b", "read")
                + property("CanGoPrevious", "b", "read")
                + property("CanPlay", "b", "read")
                + property("CanPause", "b", "read")
                + property("CanSeek", "b", "read")
                + property("CanControl", "b", "read")
                + " </interface>\n"
                + "</node>\n";
    }

    /**
     * Synthesizes the introspection data of an ancestor of {@link #OBJECT_PATH}, listing
     * the next path element below it as its only child node. Returns null when the path
     * is not an ancestor of the exported object.
     */
    static String ancestorIntrospectionXml(String path) {
        // Adding a trailing slash makes the prefix test work on whole path elements. "/org/mp"
        // becomes "/org/mp/", which is not a prefix of "/org/mpris/MediaPlayer2", so it yields
        // null.
        String prefix = path.endsWith("/") ? path : path + "/";
        // The object path itself also fails this test, because adding "/" makes it longer than
        // OBJECT_PATH; dispatch serves that path the full document instead.
        if (!OBJECT_PATH.startsWith(prefix)) {
            return null;
        }
        // Example: "/org/mpris" gives prefix "/org/mpris/", rest "MediaPlayer2" and child
        // "MediaPlayer2"; "/" gives rest "org/mpris/MediaPlayer2" and child "org".
        String rest = OBJECT_PATH.substring(prefix.length());
        int slash = rest.indexOf('/');
        String child = slash < 0 ? rest : rest.substring(0, slash);
        return DOCTYPE + "<node>\n <node name=\"" + child + "\"/>\n</node>\n";
    }

    /**
     * Emits one indented property element. The access value is written verbatim: "read" or
     * "readwrite" as used above.
     */
    private static String property(String name, String type, String access) {
        return "  <property name=\"" + name + "\" type=\"" + type + "\" access=\"" + access
                + "\"/>\n";
    }
}
