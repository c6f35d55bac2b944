/*
 * Wraps an already encoded protocol message as a custom payload on the navidromecraft:main
 * channel. The codec copies the body bytes verbatim in both directions and adds no length prefix
 * or other framing.
 */
package com.prineto.navidromecraft.client.net;

import com.prineto.navidromecraft.protocol.Protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The wire form of a protocol message: a custom payload whose body is one
 * encoded message.
 */
public record ProtocolPayload(byte[] body) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ProtocolPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    Identifier.fromNamespaceAndPath(Protocol.CHANNEL_NAMESPACE, Protocol.CHANNEL_PATH));

    /**
     * Writer and reader must stay symmetric, since neither adds framing around the body.
     */
    public static final StreamCodec<FriendlyByteBuf, ProtocolPayload> CODEC =
            StreamCodec.of(
                    (buf, payload) -> writeBody(buf, payload),
                    buf -> readBody(buf));

    @Override
    public CustomPacketPayload.Type<ProtocolPayload> type() {
        return TYPE;
    }

    private static ProtocolPayload readBody(FriendlyByteBuf buf) {
        // With no length prefix, the body is everything left in the buffer, so an empty buffer
        // decodes to a zero-length array.
        byte[] body = new byte[buf.readableBytes()];
        buf.readBytes(body);
        return new ProtocolPayload(body);
    }

    private static void writeBody(FriendlyByteBuf buf, ProtocolPayload payload) {
        buf.writeBytes(payload.body());
    }
}
