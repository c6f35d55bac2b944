/*
 * Encodes D-Bus values little-endian into a growable buffer. Alignment is measured from offset 0
 * of this buffer, so its output keeps correct padding only when placed at an 8-byte boundary, as
 * DBusMessage.encode does for the body. Variant pairs a signature with a lambda that writes the
 * matching value, and writeVariant, writeDict and writeStringArray compose these. Arrays are
 * framed by beginArray, which reserves the length word, and endArray, which fills in the byte
 * count.
 */
package com.prineto.navidromecraft.client.media;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Builds little-endian D-Bus marshalled data: the encoder mirror of
 * {@link DBusReader}, limited to the types the variants below can hold.
 */
final class DBusWriter {
    /** A boxed value: its signature plus how to write exactly that value. */
    record Variant(String signature, Consumer<DBusWriter> body) {
        static Variant string(String value) {
            return new Variant("s", w -> w.writeString(value));
        }

        static Variant objectPath(String value) {
            return new Variant("o", w -> w.writeString(value));
        }

        static Variant bool(boolean value) {
            return new Variant("b", w -> w.writeBoolean(value));
        }

        static Variant int64(long value) {
            return new Variant("x", w -> w.writeInt64(value));
        }

        static Variant float64(double value) {
            return new Variant("d", w -> w.writeDouble(value));
        }

        static Variant stringArray(List<String> values) {
            // Copied when the variant is made, so later changes to the caller's list are not
            // written.
            List<String> copy = List.copyOf(values);
            return new Variant("as", w -> w.writeStringArray(copy));
        }

        static Variant dict(Map<String, Variant> entries) {
            // The map itself is captured, so its entries at write time are the ones encoded.
            return new Variant("a{sv}", w -> w.writeDict(entries));
        }
    }

    /**
     * Starts at 128 bytes; ensure grows to double or to the exact need, whichever is larger.
     */
    private byte[] buffer = new byte[128];
    private int size;

    int size() {
        return size;
    }

    byte[] toByteArray() {
        return Arrays.copyOf(buffer, size);
    }

    /** Zero-pads to the next boundary - the bytes that make natural alignment. */
    void align(int alignment) {
        // Size 13 with alignment 8 pads three zero bytes to reach 16.
        int aligned = (size + alignment - 1) & ~(alignment - 1);
        ensure(aligned - size);
        while (size < aligned) {
            buffer[size++] = 0;
        }
    }

    void writeByte(int value) {
        ensure(1);
        buffer[size++] = (byte) value;
    }

    void writeBoolean(boolean value) {
        writeInt32(value ? 1 : 0);
    }

    void writeInt32(int value) {
        align(4);
        ensure(4);
        putInt32(size, value);
        size += 4;
    }

    void writeInt64(long value) {
        align(8);
        ensure(8);
        // Lowest byte first, shifting right unsigned after each.
        for (int i = 0; i < 8; i++, value >>>= 8) {
            buffer[size++] = (byte) value;
        }
    }

    void writeDouble(double value) {
        writeInt64(Double.doubleToRawLongBits(value));
    }

    void writeString(String value) {
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not characters, and excludes the NUL.
        writeInt32(utf8.length);
        writeBytes(utf8);
        writeByte(0);
    }

    void writeSignature(String signature) {
        byte[] ascii = signature.getBytes(StandardCharsets.US_ASCII);
        // The length is stored in a single byte.
        if (ascii.length > 255) {
            throw new IllegalArgumentException("signature longer than 255 bytes");
        }
        writeByte(ascii.length);
        writeBytes(ascii);
        writeByte(0);
    }

    void writeVariant(Variant variant) {
        writeSignature(variant.signature());
        variant.body().accept(this);
    }

    /**
     * Opens an array of fixed-alignment elements and returns the token to close
     * it with. The length word covers the bytes after the alignment padding
     * that precedes the first element, which is why the padding is written
     * here, after the length is reserved but before it is filled in.
     */
    int beginArray(int elementAlignment) {
        writeInt32(0);
        // Offset of the reserved length word, which is the token endArray needs.
        int lengthAt = size - 4;
        align(elementAlignment);
        return lengthAt;
    }

    void endArray(int token, int elementAlignment) {
        // Recomputes where beginArray's padding ended: token 4 with alignment 8 gives (4 + 4 + 7)
        // & ~7 = 8, so a buffer now at 40 stores 32.
        int start = (token + 4 + (elementAlignment - 1)) & ~(elementAlignment - 1);
        putInt32(token, size - start);
    }

    void writeStringArray(List<String> values) {
        int token = beginArray(4);
        for (String value : values) {
            writeString(value);
        }
        endArray(token, 4);
    }

    void writeDict(Map<String, Variant> entries) {
        int token = beginArray(8);
        for (Map.Entry<String, Variant> entry : entries.entrySet()) {
            // Each dict entry is a struct and starts on an 8-byte boundary, including the first.
            align(8);
            writeString(entry.getKey());
            writeVariant(entry.getValue());
        }
        endArray(token, 8);
    }

    void writeBytes(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, buffer, size, bytes.length);
        size += bytes.length;
    }

    /**
     * Always little-endian; it overwrites a reserved array length after the elements are written.
     */
    private void putInt32(int at, int value) {
        buffer[at] = (byte) value;
        buffer[at + 1] = (byte) (value >>> 8);
        buffer[at + 2] = (byte) (value >>> 16);
        buffer[at + 3] = (byte) (value >>> 24);
    }

    private void ensure(int extra) {
        if (size + extra > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + extra));
        }
    }
}
