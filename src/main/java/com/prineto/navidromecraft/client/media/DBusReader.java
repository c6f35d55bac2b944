/*
 * Decodes D-Bus marshalled values by walking a signature. readValue and readAll check each
 * complete type with typeEnd before readType consumes any bytes. readType dispatches on the type
 * code and recurses through readArray, readMembers and readVariant for containers. One
 * forward-only cursor is shared by every read, and need bounds each read by limit. A depth counter
 * passed down the recursion caps nesting. Values come back boxed: Integer or Long, Boolean,
 * Double, String, lists for arrays and structs, and maps for dictionaries.
 */
package com.prineto.navidromecraft.client.media;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sequential reader over D-Bus marshalled data: natural alignment, 4-byte
 * string lengths, 4-byte array lengths counting the bytes, embedded alignment
 * to the element type.
 *
 * <p>Any structural problem, including an unsupported type code, aborts the
 * read with a {@link MalformedException}, because after one every offset is
 * suspect.
 */
final class DBusReader {
    /**
     * 1 << 26 is 67108864 bytes; checked before any element is read.
     */
    private static final long MAX_ARRAY_BYTES = 1 << 26;

    /** Generous for any real type tree; bounds the stack against hostile input. */
    private static final int MAX_DEPTH = 64;

    /** Data that cannot be a valid D-Bus value. */
    static final class MalformedException extends IOException {
        private static final long serialVersionUID = 1L;

        MalformedException(String message) {
            super(message);
        }
    }

    private final byte[] data;
    /**
     * Exclusive end of readable data; the four-argument constructor lets a reader cover just part
     * of an array, as totalLength does.
     */
    private final int limit;
    private final boolean littleEndian;
    private int position;

    DBusReader(byte[] data, ByteOrder order) {
        this(data, 0, data.length, order);
    }

    DBusReader(byte[] data, int start, int limit, ByteOrder order) {
        this.data = data;
        this.position = start;
        this.limit = limit;
        // Any order other than little-endian is treated as big-endian.
        this.littleEndian = order == ByteOrder.LITTLE_ENDIAN;
    }

    int position() {
        return position;
    }

    int remaining() {
        return limit - position;
    }

    /** Skips the padding that aligns the next value to {@code alignment}. */
    void align(int alignment) throws MalformedException {
        // Rounds up to a power-of-two boundary: position 5 with alignment 4 gives 8, while 8 stays
        // 8. Offsets are absolute in data, not relative to start.
        int aligned = (position + alignment - 1) & ~(alignment - 1);
        // Padding that would cross limit is an error, not a silent stop.
        need(aligned - position);
        position = aligned;
    }

    int readByte() throws MalformedException {
        need(1);
        return data[position++] & 0xFF;
    }

    /** Strictly 0 or 1 — a value of anything else is a malformed boolean. */
    boolean readBoolean() throws MalformedException {
        // A boolean occupies a full 4-byte word.
        long value = readUInt32();
        if (value > 1) {
            throw new MalformedException("boolean out of range");
        }
        return value == 1;
    }

    int readUInt16() throws MalformedException {
        align(2);
        need(2);
        int a = data[position++] & 0xFF;
        int b = data[position++] & 0xFF;
        // Bytes 0x34 0x12 give 0x1234 little-endian and 0x3412 big-endian.
        return littleEndian ? a | (b << 8) : (a << 8) | b;
    }

    int readInt32() throws MalformedException {
        align(4);
        need(4);
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = data[position++] & 0xFF;
            value = littleEndian ? value | (b << (8 * i)) : (value << 8) | b;
        }
        return value;
    }

    long readUInt32() throws MalformedException {
        // Masking to long keeps large values positive: all bits set reads as 4294967295, not -1.
        return readInt32() & 0xFFFF_FFFFL;
    }

    long readInt64() throws MalformedException {
        align(8);
        need(8);
        long value = 0;
        for (int i = 0; i < 8; i++) {
            long b = data[position++] & 0xFFL;
            value = littleEndian ? value | (b << (8 * i)) : (value << 8) | b;
        }
        return value;
    }

    double readDouble() throws MalformedException {
        return Double.longBitsToDouble(readInt64());
    }

    String readString() throws MalformedException {
        return readText(readUInt32());
    }

    String readSignature() throws MalformedException {
        // A signature's length is a single byte, so at most 255.
        return readText(readByte());
    }

    Object readVariant() throws MalformedException {
        return readVariant(0);
    }

    /** Decodes one value of a single complete type. */
    Object readValue(String type) throws MalformedException {
        // Rejects an empty type and input such as "ii" that holds more than one complete type.
        if (type.isEmpty() || typeEnd(type, 0, 0) != type.length()) {
            throw new MalformedException("not a single complete type: " + type);
        }
        return readType(type, 0, 0);
    }

    /** Decodes the values a signature describes. */
    List<Object> readAll(String signature) throws MalformedException {
        List<Object> values = new ArrayList<>();
        int index = 0;
        while (index < signature.length()) {
            // typeEnd runs first, so a malformed signature fails before any byte of that value is
            // consumed.
            int end = typeEnd(signature, index, 0);
            values.add(readType(signature, index, 0));
            index = end;
        }
        return values;
    }

    // --- recursive core ---

    private Object readVariant(int depth) throws MalformedException {
        String signature = readSignature();
        // A variant holds exactly one complete type.
        if (signature.isEmpty() || typeEnd(signature, 0, depth) != signature.length()) {
            throw new MalformedException("variant does not hold a single complete type");
        }
        // The contained value is one level deeper, so a chain of nested variants reaches
        // MAX_DEPTH.
        return readType(signature, 0, depth + 1);
    }

    private Object readType(String sig, int index, int depth) throws MalformedException {
        // Checked on every value, so arrays, structs and variants all count against one limit.
        if (depth > MAX_DEPTH) {
            throw new MalformedException("value nested too deeply");
        }
        char code = sig.charAt(index);
        return switch (code) {
            case 'y' -> readByte();
            case 'b' -> readBoolean();
            // Casting through short sign-extends: 0xFFFF reads as -1 for 'n' but 65535 for 'q'.
            case 'n' -> (int) (short) readUInt16();
            case 'q' -> readUInt16();
            case 'i' -> readInt32();
            case 'u', 'h' -> readUInt32();
            // Both come back as a signed Long, so a 't' above Long.MAX_VALUE appears negative.
            case 'x', 't' -> readInt64();
            case 'd' -> readDouble();
            case 's', 'o' -> readString();
            case 'g' -> readSignature();
            case 'v' -> readVariant(depth);
            case 'a' -> readArray(sig, index + 1, depth);
            case '(' -> {
                // Structs start on an 8-byte boundary; members follow in signature order.
                align(8);
                yield readMembers(sig, index + 1, ')', depth);
            }
            default -> throw new MalformedException("unsupported type code '" + code + "'");
        };
    }

    private Object readArray(String sig, int elementStart, int depth) throws MalformedException {
        long byteLength = readUInt32();
        if (byteLength > MAX_ARRAY_BYTES) {
            throw new MalformedException("array too long");
        }
        // Arrays of '{' entries become a map; any other element type becomes a list.
        boolean dictionary = sig.charAt(elementStart) == '{';
        // The padding before the first element is not counted in the length.
        align(alignmentOf(sig.charAt(elementStart)));
        // The whole declared length must lie inside the data before end is computed.
        need((int) byteLength);

        int end = position + (int) byteLength;
        List<Object> elements = dictionary ? null : new ArrayList<>();
        Map<Object, Object> entries = dictionary ? new LinkedHashMap<>() : null;
        // A zero length skips the loop and returns an empty list or map.
        while (position < end) {
            if (dictionary) {
                align(8);
                List<Object> entry = readMembers(sig, elementStart + 1, '}', depth);
                if (entry.size() != 2) {
                    throw new MalformedException("dict entry needs a key and a value");
                }
                // A duplicate key replaces the earlier value, keeping the first key's position.
                entries.put(entry.get(0), entry.get(1));
            } else {
                elements.add(readType(sig, elementStart, depth + 1));
            }
        }
        // An element whose bytes cross the declared end leaves position past end and is rejected.
        if (position != end) {
            throw new MalformedException("array element overruns the array");
        }
        return dictionary ? entries : elements;
    }

    /** Reads the complete types from {@code index} up to {@code closer}. */
    private List<Object> readMembers(String sig, int index, char closer, int depth)
            throws MalformedException {
        List<Object> members = new ArrayList<>();
        // Every entry point validates the signature with typeEnd first, so the closer is present.
        while (sig.charAt(index) != closer) {
            int end = typeEnd(sig, index, depth);
            members.add(readType(sig, index, depth + 1));
            index = end;
        }
        return members;
    }

    /** Index one past the single complete type starting at {@code index}. */
    private static int typeEnd(String sig, int index, int depth) throws MalformedException {
        if (index >= sig.length() || depth > MAX_DEPTH) {
            throw new MalformedException("truncated or over-nested signature: " + sig);
        }
        char code = sig.charAt(index);
        switch (code) {
            case 'a':
                // An array spans exactly its one element type: in "aai" it ends after the 'i'.
                return typeEnd(sig, index + 1, depth + 1);
            case '(':
            case '{':
                char closer = code == '(' ? ')' : '}';
                int next = index + 1;
                while (next < sig.length() && sig.charAt(next) != closer) {
                    next = typeEnd(sig, next, depth + 1);
                }
                // Empty containers are illegal, so a container needs one or more members.
                if (next >= sig.length() || next == index + 1) {
                    throw new MalformedException("unterminated or empty container: " + sig);
                }
                return next + 1;
            default:
                // Basic type codes plus 'v'; any other character ends decoding.
                if ("ybnqiuxtdsoghv".indexOf(code) < 0) {
                    throw new MalformedException("unsupported type code '" + code + "'");
                }
                return index + 1;
        }
    }

    /** Alignment boundary an array of this element type is padded to. */
    private static int alignmentOf(char code) {
        return switch (code) {
            case 'y', 'g', 'v' -> 1;
            case 'n', 'q' -> 2;
            case 'i', 'u', 'b', 'h', 's', 'o', 'a' -> 4;
            case 'x', 't', 'd', '(', '{' -> 8;
            default -> 4;
        };
    }

    private String readText(long length) throws MalformedException {
        // Uses >= so the text plus its NUL must fit: with 5 bytes left, a length of 4 passes and 5
        // fails.
        if (length >= remaining()) {
            throw new MalformedException("string runs past the end of the data");
        }
        String text = new String(data, position, (int) length, StandardCharsets.UTF_8);
        position += (int) length;
        if (data[position++] != 0) {
            throw new MalformedException("string is not NUL-terminated");
        }
        return text;
    }

    private void need(int count) throws MalformedException {
        // A negative count, such as a cast of a large unsigned length, fails like one past limit.
        if (count < 0 || count > limit - position) {
            throw new MalformedException("data ends after " + limit + " bytes");
        }
    }
}
