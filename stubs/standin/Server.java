// Stand-in for a game server on the other end of the stand-in connection: the channels it has
// registered, the payloads the client sent it, and the payloads it sends the client. It carries
// no game or plugin logic; a subclass may answer what it receives.
package standin;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;

public class Server {
    /** One payload as it crossed the connection. */
    public record Packet(Identifier channel, byte[] body) {}

    private final Set<Identifier> channels = ConcurrentHashMap.newKeySet();
    private final List<Packet> received = new CopyOnWriteArrayList<>();

    public Set<Identifier> channels() {
        return channels;
    }

    /** Registers channels; a connected client hears of it through REGISTER. */
    public void register(Identifier... ids) {
        channels.addAll(List.of(ids));
        ClientPacketListener connection = connection();
        if (connection != null) {
            ServerboundPlayChannelEvents.REGISTER.invoker().onChannelRegister(
                    connection, connection::send, Minecraft.getInstance(), List.of(ids));
        }
    }

    /** Unregisters channels; a connected client hears of it through UNREGISTER. */
    public void unregister(Identifier... ids) {
        channels.removeAll(List.of(ids));
        ClientPacketListener connection = connection();
        if (connection != null) {
            ServerboundPlayChannelEvents.UNREGISTER.invoker().onChannelUnregister(
                    connection, connection::send, Minecraft.getInstance(), List.of(ids));
        }
    }

    /** Sends a payload body to the connected client, which decodes and handles it. */
    public void send(Identifier channel, byte[] body) {
        if (connection() != null) ClientPlayNetworking.deliver(channel, body);
    }

    /** A payload from the client; kept, and passed to whatever a subclass does with it. */
    public void receive(Identifier channel, byte[] body) {
        received.add(new Packet(channel, body));
    }

    /** Everything the client sent so far. */
    public List<Packet> received() {
        return received;
    }

    private ClientPacketListener connection() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.server() == this ? connection : null;
    }
}
