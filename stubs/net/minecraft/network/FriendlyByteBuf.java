// Stand-in for the game's network buffer: a growable byte array read from the front.
package net.minecraft.network;

import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] bytes;
    private int readIndex;
    private int writeIndex;

    public FriendlyByteBuf() {
        this(new byte[0]);
        writeIndex = 0;
    }

    /** A buffer holding these bytes, ready to be read. */
    public FriendlyByteBuf(byte[] bytes) {
        this.bytes = bytes.clone();
        this.writeIndex = bytes.length;
    }

    public int readableBytes() {
        return writeIndex - readIndex;
    }

    public FriendlyByteBuf readBytes(byte[] into) {
        if (into.length > readableBytes()) throw new IndexOutOfBoundsException("not enough bytes");
        System.arraycopy(bytes, readIndex, into, 0, into.length);
        readIndex += into.length;
        return this;
    }

    public FriendlyByteBuf writeBytes(byte[] from) {
        if (writeIndex + from.length > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writeIndex + from.length));
        }
        System.arraycopy(from, 0, bytes, writeIndex, from.length);
        writeIndex += from.length;
        return this;
    }

    /** The readable bytes (host side). */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(bytes, readIndex, writeIndex);
    }
}
