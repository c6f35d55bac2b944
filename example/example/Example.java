// The example run: the host's part and a stand-in for the server plugin, no more. It boots the
// stand-in game with the mod's client entrypoint, joins a server that answers Hello with Welcome
// and streams one Ogg Opus file to the headphones, ticks 20 times a second until the track has
// played, then leaves and stops the client. Every message the client sends is printed.
package example;

import com.prineto.navidromecraft.client.ui.MusicToasts;
import com.prineto.navidromecraft.protocol.Message;
import com.prineto.navidromecraft.protocol.MessageCodec;
import com.prineto.navidromecraft.protocol.OggPage;
import com.prineto.navidromecraft.protocol.OggPageReader;
import com.prineto.navidromecraft.protocol.Protocol;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import standin.Host;
import standin.Server;

public final class Example {
    private static final Identifier MAIN = Identifier.fromNamespaceAndPath(Protocol.CHANNEL_NAMESPACE, Protocol.CHANNEL_PATH);
    private static final int STREAM = 1;
    /** How far ahead of the play position the server sends pages. */
    private static final long LEAD_MILLIS = 5_000;
    private static final long TICK_MILLIS = 50;

    private Example() {}

    /** Stand-in for the server plugin: answers Hello with Welcome and prints what the client sends. */
    private static final class PluginServer extends Server {
        @Override
        public void receive(Identifier channel, byte[] body) {
            super.receive(channel, body);
            try {
                Message message = MessageCodec.decode(body);
                System.out.println("client -> server: " + message);
                if (message instanceof Message.Hello) {
                    send(MAIN, MessageCodec.encode(new Message.Welcome(Protocol.VERSION, "example server")));
                }
            } catch (IOException e) {
                System.out.println("client -> server: undecodable payload: " + e.getMessage());
            }
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: Example <file.opus> [title] [artist]");
            System.exit(2);
        }
        List<OggPage> pages = new ArrayList<>();
        try (InputStream in = Files.newInputStream(Path.of(args[0]))) {
            OggPageReader reader = new OggPageReader(in);
            for (OggPage page; (page = reader.next()) != null; ) pages.add(page);
        }
        long lengthMillis = pages.isEmpty() ? 0 : Protocol.granuleToMillis(pages.getLast().granulePosition());
        String title = args.length > 1 ? args[1] : Path.of(args[0]).getFileName().toString();
        String artist = args.length > 2 ? args[2] : "";

        Host.boot();
        PluginServer server = new PluginServer();
        server.register(MAIN);
        Host.join(server);
        server.send(MAIN, MessageCodec.encode(new Message.StreamOpen(STREAM, 0, title, artist, "",
                (int) ((lengthMillis + 999) / 1000), "", "example:" + title, false, List.of())));

        boolean device = Minecraft.getInstance().getSoundManager().hasDevice();
        long start = System.currentTimeMillis();
        int next = 0;
        boolean heard = false;
        while (true) {
            long elapsed = System.currentTimeMillis() - start;
            // Pages go out a few seconds ahead of the play position, as a live stream would.
            while (next < pages.size() && Protocol.granuleToMillis(pages.get(next).granulePosition()) <= elapsed + LEAD_MILLIS) {
                server.send(MAIN, MessageCodec.encode(new Message.StreamData(STREAM, pages.get(next++).raw())));
                if (next == pages.size()) server.send(MAIN, MessageCodec.encode(new Message.StreamEnd(STREAM, false)));
            }
            Host.tick(1);
            String label = MusicToasts.label();
            if (label != null && !heard) System.out.println("playing: " + label);
            heard |= label != null;
            // Done once the track is no longer heard, or, with no sound device, once its length passed.
            if (next == pages.size() && (device ? heard && label == null : elapsed > lengthMillis)) break;
            Thread.sleep(TICK_MILLIS);
        }
        System.out.println("finished after " + (System.currentTimeMillis() - start) + " ms");
        Host.leave();
        Host.stop();
    }
}
