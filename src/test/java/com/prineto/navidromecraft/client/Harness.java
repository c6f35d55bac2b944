package com.prineto.navidromecraft.client;

import com.prineto.navidromecraft.protocol.Message;
import com.prineto.navidromecraft.protocol.MessageCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.phys.Vec3;
import standin.Host;
import standin.Server;

/** The host's part in the tests: the booted mod, and a server that speaks the mod's channel. */
public final class Harness {
    public static final Identifier MAIN = Identifier.fromNamespaceAndPath("navidromecraft", "main");

    private Harness() {}

    /**
     * Boots the mod once. The session bus that DBUS_SESSION_BUS_ADDRESS names for the test run is
     * started first (Debian's dbus-daemon), so the mod finds it as it finds a desktop's bus.
     */
    public static synchronized void boot() {
        String address = System.getenv("DBUS_SESSION_BUS_ADDRESS");
        if (address != null && address.startsWith("unix:path=") && bus == null) {
            java.nio.file.Path socket = java.nio.file.Path.of(address.substring("unix:path=".length()));
            try {
                java.nio.file.Files.createDirectories(socket.getParent());
                java.nio.file.Files.deleteIfExists(socket);
                bus = new ProcessBuilder("dbus-daemon", "--session", "--nofork", "--address=" + address)
                        .inheritIO().start();
                Runtime.getRuntime().addShutdownHook(new Thread(bus::destroy));
                for (int i = 0; i < 100 && !java.nio.file.Files.exists(socket); i++) Thread.sleep(50);
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("cannot start dbus-daemon", e);
            }
        }
        Host.boot();
    }

    private static Process bus;

    /** Boots the mod (once) and joins a server that has the channel. */
    public static Server joinServer() {
        boot();
        Server server = new Server();
        server.register(MAIN);
        Host.join(server);
        return server;
    }

    /** A local player at x, y, z, wearing a head item with these custom model data strings. */
    public static LocalPlayer player(double x, double y, double z, String... headModel) {
        LocalPlayer player = new LocalPlayer(1, new Vec3(x, y, z));
        ItemStack helmet = new ItemStack(Items.LEATHER_HELMET);
        helmet.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(List.of(headModel)));
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        Minecraft.getInstance().player = player;
        return player;
    }

    /** Leaves the server and lets the client settle with no player or level. */
    public static void leave() {
        Host.leave();
        Minecraft.getInstance().player = null;
        Minecraft.getInstance().level = null;
        Host.tick(1);
    }

    /** Presses the lyrics key until the setting is as asked; returns the overlay message shown. */
    public static String lyrics(boolean on) {
        String message;
        do {
            net.minecraft.client.KeyMapping.ALL.get("key.navidromecraft.lyrics").click();
            Host.tick(1);
            message = Minecraft.getInstance().player.overlayMessage().getString();
        } while (!message.equals("Lyrics on screen: " + (on ? "on" : "off")));
        return message;
    }

    /**
     * Calls a mixin's handler, as Mixin would at its injection point; the handlers called this way
     * need no target instance.
     */
    public static Object callHandler(Class<?> mixin, Object target, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method method : mixin.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A small PNG, as the server sends covers. */
    public static byte[] png() {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_ARGB),
                    "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
