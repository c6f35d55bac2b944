/*
 * Models one D-Bus message and converts it to and from wire bytes. The factories and reply helpers
 * all build through outgoing, which leaves the serial at zero and the sender unset; encode then
 * stamps the serial the caller passes. A stream reader first gives the 16-byte fixed header to
 * totalLength to learn how many bytes to collect. It then hands the complete message to decode,
 * which validates the header field array and copies out the body. bodyReader reads that body in
 * the byte order it arrived in.
 */
package com.prineto.navidromecraft.client.media;

import java.nio.ByteOrder;

/**
 * One D-Bus message in its wire format. Outgoing messages are always
 * little-endian.
 *
 * <p>A decoded message keeps its raw body and byte order, so the body can be
 * read back in the order it was written.
 */
record DBusMessage(
        int type,
        int flags,
        int serial,
        int replySerial,
        String path,
        String iface,
        String member,
        String errorName,
        String destination,
        String sender,
        String signature,
        byte[] body,
        ByteOrder order
) {
    /**
     * Message type codes; decode stores whatever type byte arrives without checking it against
     * these.
     */
    static final int METHOD_CALL = 1;
    static final int METHOD_RETURN = 2;
    static final int ERROR = 3;
    static final int SIGNAL = 4;

    /**
     * Set on signals, replies and errors built here; a method call leaves flags at zero and so
     * asks for a reply.
     */
    static final int FLAG_NO_REPLY_EXPECTED = 0x1;

    /**
     * Four bytes of mark, type, flags and version, then the body length, serial and header field
     * array length as three 4-byte words.
     */
    static final int FIXED_HEADER_LENGTH = 16;
    /**
     * Caps enforced by totalLength: 1 << 27 is 134217728 bytes for a whole message, and 1 << 26 is
     * 67108864 bytes for the field array.
     */
    private static final int MAX_MESSAGE_LENGTH = 1 << 27;
    private static final int MAX_FIELDS_LENGTH = 1 << 26;
    private static final byte[] EMPTY = new byte[0];

    // Header field codes.
    private static final int FIELD_PATH = 1;
    private static final int FIELD_INTERFACE = 2;
    private static final int FIELD_MEMBER = 3;
    private static final int FIELD_ERROR_NAME = 4;
    private static final int FIELD_REPLY_SERIAL = 5;
    private static final int FIELD_DESTINATION = 6;
    private static final int FIELD_SENDER = 7;
    private static final int FIELD_SIGNATURE = 8;

    static DBusMessage methodCall(String destination, String path, String iface, String member,
            String signature, DBusWriter body) {
        return outgoing(METHOD_CALL, 0, 0, path, iface, member, null, destination, signature, body);
    }

    static DBusMessage signal(String path, String iface, String member, String signature,
            DBusWriter body) {
        return outgoing(SIGNAL, FLAG_NO_REPLY_EXPECTED, 0, path, iface, member, null, null, signature, body);
    }

    /** A reply to this message, addressed to its sender. */
    DBusMessage methodReturn(String signature, DBusWriter body) {
        // The reply serial is this message's serial and the destination is its sender, so this
        // only makes sense on a decoded message.
        return outgoing(METHOD_RETURN, FLAG_NO_REPLY_EXPECTED, serial, null, null, null, null,
                sender, signature, body);
    }

    DBusMessage error(String errorName, String text) {
        DBusWriter body = new DBusWriter();
        body.writeString(text);
        return outgoing(ERROR, FLAG_NO_REPLY_EXPECTED, serial, null, null, null, errorName,
                sender, "s", body);
    }

    boolean noReplyExpected() {
        return (flags & FLAG_NO_REPLY_EXPECTED) != 0;
    }

    DBusReader bodyReader() {
        // The reader uses the stored order, so a big-endian message decodes correctly even though
        // everything built here is little-endian.
        return new DBusReader(body, order);
    }

    /** Encodes with the serial to stamp on the wire. */
    byte[] encode(int wireSerial) {
        DBusWriter out = new DBusWriter();
        // The mark that orderOf reads as little-endian, matching DBusWriter, which writes nothing
        // else.
        out.writeByte(0x6C);
        out.writeByte(type);
        out.writeByte(flags);
        // Protocol version 1, the only one decode accepts.
        out.writeByte(1);
        out.writeInt32(body.length);
        out.writeInt32(wireSerial);

        // Header fields are an array of 8-aligned structs; the token lets endArray fill in the
        // byte count after the last field.
        int fieldStart = out.beginArray(8);
        stringField(out, FIELD_PATH, "o", path);
        stringField(out, FIELD_INTERFACE, "s", iface);
        stringField(out, FIELD_MEMBER, "s", member);
        stringField(out, FIELD_ERROR_NAME, "s", errorName);
        // Zero means no reply serial, so the field is left out.
        if (replySerial != 0) {
            out.align(8);
            out.writeByte(FIELD_REPLY_SERIAL);
            out.writeSignature("u");
            out.writeInt32(replySerial);
        }
        stringField(out, FIELD_DESTINATION, "s", destination);
        stringField(out, FIELD_SENDER, "s", sender);
        // An empty signature means an empty body, and the field is then omitted.
        if (!signature.isEmpty()) {
            out.align(8);
            out.writeByte(FIELD_SIGNATURE);
            out.writeSignature("g");
            out.writeSignature(signature);
        }
        out.endArray(fieldStart, 8);
        // DBusWriter aligns relative to its own buffer start, so the body must begin on an 8-byte
        // boundary here for its internal padding to stay correct.
        out.align(8);
        out.writeBytes(body);
        return out.toByteArray();
    }

    /**
     * Total length of the message whose fixed header is {@code fixedHeader},
     * body included — what a stream reader needs to frame the connection. Only
     * the lengths are read; the header fields may not be present yet.
     */
    static int totalLength(byte[] fixedHeader) throws DBusReader.MalformedException {
        // The reader covers only the 16 fixed bytes, so a message whose fields have not arrived
        // yet can still be measured.
        DBusReader in = new DBusReader(fixedHeader, 0, FIXED_HEADER_LENGTH, orderOf(fixedHeader));
        in.readInt32(); // endianness, type, flags, version
        long bodyLength = in.readUInt32();
        in.readInt32(); // serial
        long fieldsLength = in.readUInt32();
        // The field array is padded to a multiple of 8 before the body: a field length of 61 and a
        // body of 20 give 16 + 64 + 20 = 100.
        long total = FIXED_HEADER_LENGTH + ((fieldsLength + 7) & ~7L) + bodyLength;
        // Checked as longs before the narrowing cast, so an unsigned length near 4 GiB is rejected
        // rather than wrapping negative.
        if (fieldsLength > MAX_FIELDS_LENGTH || total > MAX_MESSAGE_LENGTH) {
            throw new DBusReader.MalformedException("message length exceeds the protocol limit");
        }
        return (int) total;
    }

    /** Decodes one complete message. Unknown header fields are skipped. */
    static DBusMessage decode(byte[] message) throws DBusReader.MalformedException {
        if (message.length < FIXED_HEADER_LENGTH) {
            throw new DBusReader.MalformedException("message shorter than its fixed header");
        }
        ByteOrder order = orderOf(message);
        DBusReader in = new DBusReader(message, order);
        in.readByte(); // endianness, already read by orderOf
        int type = in.readByte();
        int flags = in.readByte();
        if (in.readByte() != 1) {
            throw new DBusReader.MalformedException("unsupported protocol version");
        }
        long bodyLength = in.readUInt32();
        int serial = in.readInt32();
        long fieldsLength = in.readUInt32();
        // The reader now sits at offset 16; a field array longer than what remains cannot be
        // complete.
        if (fieldsLength > in.remaining()) {
            throw new DBusReader.MalformedException("header fields run past the message");
        }

        // The cast cannot overflow, since fieldsLength was just bounded by remaining().
        int fieldEnd = in.position() + (int) fieldsLength;
        String path = null;
        String iface = null;
        String member = null;
        String errorName = null;
        String destination = null;
        String sender = null;
        String signature = "";
        int replySerial = 0;
        while (in.position() < fieldEnd) {
            // Each field is a struct and starts on an 8-byte boundary; the first, at offset 16,
            // needs no padding.
            in.align(8);
            int code = in.readByte();
            Object value = in.readVariant();
            // A field whose variant is not a string leaves the matching value null instead of
            // failing.
            String text = value instanceof String s ? s : null;
            switch (code) {
                case FIELD_PATH -> path = text;
                case FIELD_INTERFACE -> iface = text;
                case FIELD_MEMBER -> member = text;
                case FIELD_ERROR_NAME -> errorName = text;
                // The unsigned value arrives as a Long and is narrowed back to its 32 wire bits;
                // any other variant type yields zero, meaning none.
                case FIELD_REPLY_SERIAL -> replySerial = value instanceof Long l ? l.intValue() : 0;
                case FIELD_DESTINATION -> destination = text;
                case FIELD_SENDER -> sender = text;
                case FIELD_SIGNATURE -> signature = text == null ? "" : text;
                default -> { }
            }
        }
        // The last field may extend past the declared array length; that mismatch rejects the
        // message.
        if (in.position() != fieldEnd) {
            throw new DBusReader.MalformedException("header field overruns the field array");
        }
        in.align(8);
        // The body must fill exactly the rest of the input, so trailing bytes are an error.
        if (bodyLength != in.remaining()) {
            throw new DBusReader.MalformedException("body length does not match the message");
        }
        byte[] body = new byte[(int) bodyLength];
        // Copied, so the record shares no storage with the input array.
        System.arraycopy(message, in.position(), body, 0, body.length);
        return new DBusMessage(type, flags, serial, replySerial, path, iface, member, errorName,
                destination, sender, signature, body, order);
    }

    // --- construction helpers ---

    private static DBusMessage outgoing(int type, int flags, int replySerial, String path,
            String iface, String member, String errorName, String destination, String signature,
            DBusWriter body) {
        // A null signature becomes empty and a null writer an empty body.
        return new DBusMessage(type, flags, 0, replySerial, path, iface, member, errorName,
                destination, null, signature == null ? "" : signature,
                body == null ? EMPTY : body.toByteArray(), ByteOrder.LITTLE_ENDIAN);
    }

    private static void stringField(DBusWriter out, int code, String signature, String value) {
        if (value == null) {
            return;
        }
        out.align(8);
        out.writeByte(code);
        out.writeSignature(signature);
        out.writeString(value);
    }

    /**
     * Only the first byte is inspected; the caller must pass a non-empty array.
     */
    private static ByteOrder orderOf(byte[] message) throws DBusReader.MalformedException {
        return switch (message[0]) {
            case 0x6C -> ByteOrder.LITTLE_ENDIAN;
            case 'B' -> ByteOrder.BIG_ENDIAN;
            default -> throw new DBusReader.MalformedException("unknown byte order mark");
        };
    }
}
