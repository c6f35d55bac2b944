// Stand-in for the client's play connection to the stand-in server: payloads sent here are
// encoded with their registered codec and handed to the server side.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import standin.Server;

public final class ClientPacketListener {
    private final Server server;

    public ClientPacketListener(Server server) {
        this.server = server;
    }

    public Server server() {
        return server;
    }

    public void send(CustomPacketPayload payload) {
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec =
                PayloadTypeRegistry.serverboundPlay().codec(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Unregistered payload " + payload.type().id());
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        codec.encode(buffer, payload);
        server.receive(payload.type().id(), buffer.toByteArray());
    }
}
