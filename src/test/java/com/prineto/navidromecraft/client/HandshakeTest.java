package com.prineto.navidromecraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prineto.navidromecraft.protocol.Message;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Server;

class HandshakeTest {
    private static final String VERSION = FabricLoader.getInstance().getModContainer("navidromecraft")
            .orElseThrow().getMetadata().getVersion().getFriendlyString();

    @AfterEach
    void leave() {
        Host.leave();
    }

    @Test
    void joiningAServerWithTheChannelSendsOneHello() {
        Server server = Harness.joinServer();
        Host.tick(3);
        assertTrue(VERSION.matches("\\d+\\.\\d+\\.\\d+.*"), VERSION);
        assertEquals(List.of(new Message.Hello(12, VERSION)), Harness.sent(server));
    }

    @Test
    void helloWaitsForTheChannelAndComesAgainOnTheNextConnection() {
        Harness.boot();
        Server server = new Server();
        Host.join(server);
        assertEquals(List.of(), server.received());
        server.register(Harness.MAIN);
        assertEquals(List.of(new Message.Hello(12, VERSION)), Harness.sent(server));
        Host.leave();
        Host.join(server);
        assertEquals(2, Harness.sent(server, Message.Hello.class).size());
    }
}
