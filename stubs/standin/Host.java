// Stand-in for what the game and Fabric Loader do around a client mod: load the client
// entrypoints that fabric.mod.json names, join and leave a server, tick, draw the HUD and stop.
package standin;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class Host {
    private static boolean booted;

    private Host() {}

    /** Loads and initialises every client entrypoint, once per process. */
    public static synchronized void boot() {
        if (booted) return;
        booted = true;
        for (String name : FabricLoader.getInstance().clientEntrypoints()) {
            try {
                ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load entrypoint " + name, e);
            }
        }
    }

    /** Joins a server: JOIN, then REGISTER with the channels the server already has. */
    public static void join(Server server) {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener connection = new ClientPacketListener(server);
        client.setConnection(connection);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, connection::send, client);
        if (!server.channels().isEmpty()) {
            ServerboundPlayChannelEvents.REGISTER.invoker().onChannelRegister(
                    connection, connection::send, client, List.copyOf(server.channels()));
        }
    }

    /** Leaves the server: DISCONNECT, then the connection is gone. */
    public static void leave() {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener connection = client.getConnection();
        if (connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, client);
        client.setConnection(null);
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) Minecraft.getInstance().tick();
    }

    /** The HUD pass on a GUI of this size; returns what was drawn. */
    public static GuiGraphicsExtractor drawHud(int width, int height) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(width, height);
        HudElementRegistry.extractAll(graphics);
        return graphics;
    }

    public static void stop() {
        Minecraft.getInstance().stop();
    }
}
