package com.prineto.navidromecraft.client;

import com.prineto.navidromecraft.protocol.Message;
import com.prineto.navidromecraft.protocol.MessageCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import standin.Host;
import standin.Server;

/** The host's part in the tests: the booted mod, and a server that speaks the mod's channel. */
public final class Harness {
    public static final Identifier MAIN = Identifier.fromNamespaceAndPath("navidromecraft", "main");

    private Harness() {}

    /** Boots the mod (once) and joins a server that has the channel. */
    public static Server joinServer() {
        Host.boot();
        Server server = new Server();
        server.register(MAIN);
        Host.join(server);
        return server;
    }

    public static void send(Server server, Message message) {
        server.send(MAIN, MessageCodec.encode(message));
    }

    /** Every message the client sent the server, decoded. */
    public static List<Message> sent(Server server) {
        List<Message> messages = new ArrayList<>();
        for (Server.Packet packet : server.received()) {
            try {
                if (packet.channel().equals(MAIN)) messages.add(MessageCodec.decode(packet.body()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return messages;
    }

    public static <T extends Message> List<T> sent(Server server, Class<T> type) {
        return sent(server).stream().filter(type::isInstance).map(type::cast).toList();
    }
}
