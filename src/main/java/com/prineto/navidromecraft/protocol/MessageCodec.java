/*
 * Converts each Message to and from a payload body: one type byte followed by that type's fields
 * in a fixed order. Fields are written with DataOutputStream, which gives big-endian numbers and
 * modified UTF-8 strings with a 2-byte length. Since nothing in the bytes names a field, encode
 * and decode must list each type's fields in exactly the same order. Ogg pages and cover images go
 * last without a length and are read back by consuming the rest of the body. Counts are checked
 * against the Message caps on both sides, and decode rejects unknown types, out-of-range enum
 * ordinals and leftover bytes.
 */
package com.prineto.navidromecraft.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Binary codec for {@link Message}; each payload holds exactly one message. */
public final class MessageCodec {

    /** Upper bound on an encoded string field; longer text is clipped. */
    public static final int MAX_TEXT = 200;

    // Payload body type byte.
    private static final int HELLO = 1;
    /**
     * Each constant is the first byte of its message on the wire, so no value may change or be
     * reused unless both sides change with it.
     */
    private static final int WELCOME = 2;
    private static final int STREAM_OPEN = 3;
    private static final int STREAM_DATA = 4;
    private static final int STREAM_END = 5;
    private static final int STREAM_PAUSE = 6;
    private static final int VOLUME = 7;
    private static final int NOISE_CANCEL = 8;
    private static final int CONTROL = 9;
    private static final int STALL = 10;
    private static final int STREAM_LAYOUT = 11;
    private static final int SEEK = 12;
    private static final int COVER_REQUEST = 13;
    private static final int COVER = 14;
    private static final int LYRICS_REQUEST = 15;
    private static final int LYRICS = 16;
    private static final int REMOTE_STATUS = 17;
    private static final int PLAYING_MUSIC = 18;

    private MessageCodec() {}

    /** Encodes a message into its payload body. */
    public static byte[] encode(Message message) {
        // A StreamData body is its page plus 5 bytes (the type byte and the int id), so sizing to
        // page length plus 8 avoids any regrowth. Other messages start at 64 bytes and grow as
        // needed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(
                message instanceof Message.StreamData data ? data.oggPage().length + 8 : 64);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // The switch has no default: because Message is sealed, adding a record type makes
            // this fail to compile until a case is added.
            switch (message) {
                case Message.Hello hello -> {
                    out.writeByte(HELLO);
                    out.writeInt(hello.protocolVersion());
                    // Clipping to 200 chars keeps writeUTF within its 65535-byte limit, since a
                    // char takes at most 3 bytes in modified UTF-8 (200 × 3 = 600).
                    out.writeUTF(clip(hello.modVersion()));
                }
                case Message.Welcome welcome -> {
                    out.writeByte(WELCOME);
                    out.writeInt(welcome.protocolVersion());
                    out.writeUTF(clip(welcome.pluginVersion()));
                }
                case Message.StreamOpen open -> {
                    out.writeByte(STREAM_OPEN);
                    out.writeInt(open.streamId());
                    out.writeLong(open.positionMillis());
                    out.writeUTF(clip(open.title()));
                    out.writeUTF(clip(open.artist()));
                    out.writeUTF(clip(open.album()));
                    out.writeInt(open.durationSeconds());
                    out.writeUTF(clip(open.coverId()));
                    out.writeUTF(clip(open.trackId()));
                    out.writeBoolean(open.bleed());
                    // The speaker list comes last, after the bleed flag, which is where decode
                    // calls readSpeakers.
                    writeSpeakers(out, open.speakers());
                }
                case Message.StreamLayout layout -> {
                    out.writeByte(STREAM_LAYOUT);
                    out.writeInt(layout.streamId());
                    writeSpeakers(out, layout.speakers());
                }
                case Message.StreamData data -> {
                    out.writeByte(STREAM_DATA);
                    out.writeInt(data.streamId());
                    // Written without a length prefix. decode takes every remaining byte as the
                    // page, so the page must be the final field.
                    out.write(data.oggPage());
                }
                case Message.StreamEnd end -> {
                    out.writeByte(STREAM_END);
                    out.writeInt(end.streamId());
                    out.writeBoolean(end.immediate());
                }
                case Message.StreamPause pause -> {
                    out.writeByte(STREAM_PAUSE);
                    out.writeInt(pause.streamId());
                    out.writeBoolean(pause.paused());
                }
                case Message.Volume volume -> {
                    out.writeByte(VOLUME);
                    out.writeInt(volume.percent());
                }
                case Message.NoiseCancel noiseCancel -> {
                    out.writeByte(NOISE_CANCEL);
                    out.writeBoolean(noiseCancel.enabled());
                }
                case Message.Control control -> {
                    out.writeByte(CONTROL);
                    // The action is sent as its ordinal in one byte. decode maps it back through
                    // Action.values() and rejects ordinals past the end.
                    out.writeByte(control.action().ordinal());
                    out.writeBoolean(control.remote());
                }
                case Message.Seek seek -> {
                    out.writeByte(SEEK);
                    out.writeLong(seek.positionMillis());
                    out.writeBoolean(seek.remote());
                }
                case Message.RemoteStatus status -> {
                    out.writeByte(REMOTE_STATUS);
                    out.writeBoolean(status.present());
                    out.writeUTF(clip(status.label()));
                    out.writeUTF(clip(status.title()));
                    out.writeUTF(clip(status.artist()));
                    out.writeUTF(clip(status.album()));
                    out.writeInt(status.durationSeconds());
                    out.writeUTF(clip(status.coverId()));
                    out.writeLong(status.positionMillis());
                    out.writeBoolean(status.playing());
                    out.writeBoolean(status.paused());
                }
                case Message.PlayingMusic playing -> {
                    // Checked before any byte is written, so an oversized message throws instead
                    // of producing a body that decode would reject. Both counts go out as shorts,
                    // which could hold up to 65535.
                    if (playing.speakers().size() > Message.MAX_PLAYING_SPEAKERS
                            || playing.loudWearers().size() > Message.MAX_LOUD_WEARERS) {
                        throw new IllegalArgumentException(
                                "Too much playing music in one message: " + playing.speakers().size()
                                        + " speakers, " + playing.loudWearers().size() + " wearers");
                    }
                    out.writeByte(PLAYING_MUSIC);
                    out.writeShort(playing.speakers().size());
                    for (Message.SpeakerBlock block : playing.speakers()) {
                        out.writeInt(block.x());
                        out.writeInt(block.y());
                        out.writeInt(block.z());
                    }
                    out.writeShort(playing.loudWearers().size());
                    for (int wearer : playing.loudWearers()) out.writeInt(wearer);
                }
                case Message.CoverRequest request -> {
                    out.writeByte(COVER_REQUEST);
                    out.writeUTF(clip(request.coverId()));
                    out.writeBoolean(request.large());
                }
                case Message.Cover cover -> {
                    out.writeByte(COVER);
                    out.writeUTF(clip(cover.coverId()));
                    out.writeBoolean(cover.large());
                    // PNG bytes end the body without a length, like Ogg pages.
                    out.write(cover.png());
                }
                case Message.LyricsRequest request -> {
                    out.writeByte(LYRICS_REQUEST);
                    out.writeUTF(clip(request.trackId()));
                }
                case Message.Lyrics lyrics -> {
                    if (lyrics.lines().size() > Message.MAX_LYRIC_LINES) {
                        throw new IllegalArgumentException("Too many lyric lines in one message: " + lyrics.lines().size());
                    }
                    out.writeByte(LYRICS);
                    out.writeUTF(clip(lyrics.trackId()));
                    // Each line is written as its start offset and then its text, the same pair
                    // decode reads per line.
                    out.writeShort(lyrics.lines().size());
                    for (Message.LyricLine line : lyrics.lines()) {
                        out.writeInt(line.startMillis());
                        out.writeUTF(clip(line.text()));
                    }
                }
                case Message.Stall stall -> {
                    out.writeByte(STALL);
                    out.writeInt(stall.streamId());
                }
            }
        } catch (IOException impossible) { // ByteArrayOutputStream cannot fail.
            throw new IllegalStateException(impossible);
        }
        return bytes.toByteArray();
    }

    /**
     * writeByte keeps only the low 8 bits, so the 64-speaker cap also keeps the count from
     * wrapping. Each speaker takes 3 doubles, 2 floats and a channel byte, which is 33 bytes.
     */
    private static void writeSpeakers(DataOutputStream out, List<Message.Speaker> speakers) throws IOException {
        if (speakers.size() > Message.MAX_SPEAKERS) {
            throw new IllegalArgumentException("Too many speakers in one stream: " + speakers.size());
        }
        out.writeByte(speakers.size());
        for (Message.Speaker speaker : speakers) {
            out.writeDouble(speaker.x());
            out.writeDouble(speaker.y());
            out.writeDouble(speaker.z());
            out.writeFloat(speaker.radius());
            out.writeByte(speaker.channel().ordinal());
            out.writeFloat(speaker.volume());
        }
    }

    private static List<Message.Speaker> readSpeakers(DataInputStream in) throws IOException {
        // Read unsigned, so the count is 0..255 before the cap test. A body declaring 65 speakers
        // fails here before any speaker is read.
        int count = in.readUnsignedByte();
        if (count > Message.MAX_SPEAKERS) {
            throw new IOException("Too many speakers in one NavidromeCraft stream: " + count);
        }
        Message.Channel[] channels = Message.Channel.values();
        List<Message.Speaker> speakers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            double x = in.readDouble(), y = in.readDouble(), z = in.readDouble();
            float radius = in.readFloat();
            int channel = in.readUnsignedByte();
            // Without this check, a channel byte at or past Channel.values().length would throw
            // ArrayIndexOutOfBoundsException. Raising IOException keeps all malformed input on one
            // exception type.
            if (channel >= channels.length) {
                throw new IOException("Unknown NavidromeCraft speaker channel " + channel);
            }
            // The volume float is read inside the constructor call. Java evaluates arguments left
            // to right, so it is still taken after the channel byte, matching writeSpeakers.
            speakers.add(new Message.Speaker(x, y, z, radius, channels[channel], in.readFloat()));
        }
        return speakers;
    }

    /** Decodes one complete payload, rejecting unknown message types and trailing bytes. */
    public static Message decode(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        // An empty body makes this throw EOFException, an IOException, as does a body that ends
        // inside any field below.
        int type = in.readUnsignedByte();
        Message message = switch (type) {
            case HELLO -> new Message.Hello(in.readInt(), in.readUTF());
            case WELCOME -> new Message.Welcome(in.readInt(), in.readUTF());
            // Arguments are evaluated left to right, so the reads happen in constructor-parameter
            // order, which must equal the write order in encode.
            case STREAM_OPEN -> new Message.StreamOpen(in.readInt(), in.readLong(), in.readUTF(),
                    in.readUTF(), in.readUTF(), in.readInt(), in.readUTF(), in.readUTF(),
                    in.readBoolean(), readSpeakers(in));
            case STREAM_LAYOUT -> new Message.StreamLayout(in.readInt(), readSpeakers(in));
            // readAllBytes takes the rest of the body and leaves nothing for the trailing-bytes
            // check. An id followed by no page yields an empty array.
            case STREAM_DATA -> new Message.StreamData(in.readInt(), in.readAllBytes());
            case STREAM_END -> new Message.StreamEnd(in.readInt(), in.readBoolean());
            case STREAM_PAUSE -> new Message.StreamPause(in.readInt(), in.readBoolean());
            case VOLUME -> new Message.Volume(in.readInt());
            case NOISE_CANCEL -> new Message.NoiseCancel(in.readBoolean());
            case CONTROL -> {
                int action = in.readUnsignedByte();
                Message.Action[] actions = Message.Action.values();
                if (action >= actions.length) {
                    throw new IOException("Unknown NavidromeCraft control action " + action);
                }
                yield new Message.Control(actions[action], in.readBoolean());
            }
            case STALL -> new Message.Stall(in.readInt());
            case SEEK -> new Message.Seek(in.readLong(), in.readBoolean());
            case REMOTE_STATUS -> new Message.RemoteStatus(in.readBoolean(), in.readUTF(),
                    in.readUTF(), in.readUTF(), in.readUTF(), in.readInt(), in.readUTF(),
                    in.readLong(), in.readBoolean(), in.readBoolean());
            case PLAYING_MUSIC -> {
                // Read as an unsigned short to mirror writeShort, then capped, so a count of up to
                // 65535 in the body is rejected before the list is sized from it.
                int count = in.readUnsignedShort();
                if (count > Message.MAX_PLAYING_SPEAKERS) {
                    throw new IOException("Too many playing speakers in one NavidromeCraft message: " + count);
                }
                List<Message.SpeakerBlock> blocks = new ArrayList<>(count);
                for (int i = 0; i < count; i++) blocks.add(new Message.SpeakerBlock(in.readInt(), in.readInt(), in.readInt()));
                int wearerCount = in.readUnsignedShort();
                if (wearerCount > Message.MAX_LOUD_WEARERS) {
                    throw new IOException("Too many loud headphone wearers in one NavidromeCraft message: " + wearerCount);
                }
                List<Integer> wearers = new ArrayList<>(wearerCount);
                for (int i = 0; i < wearerCount; i++) wearers.add(in.readInt());
                yield new Message.PlayingMusic(blocks, wearers);
            }
            case COVER_REQUEST -> new Message.CoverRequest(in.readUTF(), in.readBoolean());
            case COVER -> new Message.Cover(in.readUTF(), in.readBoolean(), in.readAllBytes());
            case LYRICS_REQUEST -> new Message.LyricsRequest(in.readUTF());
            case LYRICS -> {
                String trackId = in.readUTF();
                int count = in.readUnsignedShort();
                if (count > Message.MAX_LYRIC_LINES) {
                    throw new IOException("Too many lyric lines in one NavidromeCraft message: " + count);
                }
                List<Message.LyricLine> lines = new ArrayList<>(count);
                for (int i = 0; i < count; i++) lines.add(new Message.LyricLine(in.readInt(), in.readUTF()));
                yield new Message.Lyrics(trackId, lines);
            }
            default -> throw new IOException("Unknown NavidromeCraft message type " + type);
        };
        // For a ByteArrayInputStream, available() is exactly the number of bytes left, so any
        // nonzero value means the body held more than its type's fields.
        if (in.available() > 0) {
            throw new IOException("Trailing bytes after NavidromeCraft message type " + type);
        }
        return message;
    }

    private static String clip(String text) {
        // Null becomes empty because writeUTF cannot write null. Longer text keeps its first 200
        // chars, so a 250-char title is sent as chars 0..199.
        if (text == null) return "";
        return text.length() <= MAX_TEXT ? text : text.substring(0, MAX_TEXT);
    }
}
