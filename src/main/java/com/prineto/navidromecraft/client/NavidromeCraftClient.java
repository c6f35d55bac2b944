/*
 * Client entry point that wires networking, input, UI overlays, desktop media keys and per-tick
 * updates around one shared StreamManager and ClientSettings. Server payloads go to
 * StreamManager.receive. A hello carrying the mod version is sent once per connection, as soon as
 * the server can accept the channel. Desktop media commands are mapped to protocol actions on the
 * client thread and sent through ControlKeys. Every end of client tick advances streams, toasts,
 * parrots and keys, then publishes the headphone track to the desktop player. Disconnecting resets
 * the streams and rearms the hello.
 */
package com.prineto.navidromecraft.client;

import com.prineto.navidromecraft.client.audio.StreamManager;
import com.prineto.navidromecraft.client.input.ControlKeys;
import com.prineto.navidromecraft.client.media.DesktopMediaControls;
import com.prineto.navidromecraft.client.net.ProtocolPayload;
import com.prineto.navidromecraft.client.ui.DialogEnterKey;
import com.prineto.navidromecraft.client.ui.InventoryControls;
import com.prineto.navidromecraft.client.ui.LyricsOverlay;
import com.prineto.navidromecraft.client.ui.MusicToasts;
import com.prineto.navidromecraft.client.ui.NoiseCancellingOverlay;
import com.prineto.navidromecraft.client.ui.PanelCovers;
import com.prineto.navidromecraft.client.world.DancingParrots;
import com.prineto.navidromecraft.protocol.Message;
import com.prineto.navidromecraft.protocol.MessageCodec;
import com.prineto.navidromecraft.protocol.Protocol;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NavidromeCraftClient implements ClientModInitializer {
  /**
   * Shared by the other client classes, which log through NavidromeCraftClient.LOGGER.
   */
  public static final Logger LOGGER = LoggerFactory.getLogger("NavidromeCraft");

  private final StreamManager streams = new StreamManager();
  /**
   * The parrots and most UI pieces read the same StreamManager instance, so it must exist before
   * them.
   */
  private final DancingParrots parrots = new DancingParrots(streams);
  private final ClientSettings settings = new ClientSettings();
  private final ControlKeys keys = new ControlKeys(settings);

  /** Whether this connection's hello was already sent. */
  private boolean helloSent;

  private DesktopMediaControls desktopPlayer;

  @Override
  public void onInitializeClient() {
    // Register codecs on both sides: clientbound for server audio data, serverbound for
    // this client's hello and explicit player-intent controls.
    PayloadTypeRegistry.clientboundPlay()
        .register(ProtocolPayload.TYPE, ProtocolPayload.CODEC);
    // The same payload type travels in both directions, so it is registered for serverbound play
    // as well as clientbound play.
    PayloadTypeRegistry.serverboundPlay()
        .register(ProtocolPayload.TYPE, ProtocolPayload.CODEC);

    // Every clientbound payload body is handed straight to the stream manager.
    ClientPlayNetworking.registerGlobalReceiver(
        ProtocolPayload.TYPE, (payload, context) -> streams.receive(payload.body()));
    // Send the hello on join, and retry as soon as the server registers our channel.
    ClientPlayConnectionEvents.JOIN.register((listener, sender, client) -> sendHello());
    // At join the server may not have registered the channel yet, so canSend fails and sendHello
    // returns early; this listener sends the hello once the channel appears.
    ServerboundPlayChannelEvents.REGISTER.register((listener, sender, client, channels) -> {
      if (channels.contains(ProtocolPayload.TYPE.id())) {
        sendHello();
      }
    });
    ServerboundPlayChannelEvents.UNREGISTER.register((listener, sender, client, channels) -> {
      if (channels.contains(ProtocolPayload.TYPE.id())) {
        helloSent = false;
      }
    });

    ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
      helloSent = false;
      streams.reset();
    });

    // Settings are loaded before the keys and overlays that read them are registered.
    settings.load();
    keys.register();
    new InventoryControls(streams, settings).register();
    new LyricsOverlay(streams, settings).register();
    new NoiseCancellingOverlay(streams).register();
    new PanelCovers(streams.covers()).register();
    DialogEnterKey.register();
    // DesktopMediaControls.start may return null, which is why the tick and stopping handlers
    // check desktopPlayer before use.
    desktopPlayer =
        DesktopMediaControls.start(
            command ->
                Minecraft.getInstance()
                    .execute(
                        () -> {
                          Message.Action action =
                              switch (command) {
                                case PLAY -> Message.Action.PLAY;
                                case PAUSE -> Message.Action.PAUSE;
                                case PLAY_PAUSE -> Message.Action.PLAY_PAUSE;
                                case NEXT -> Message.Action.NEXT;
                                case PREVIOUS -> Message.Action.PREVIOUS;
                                case STOP -> Message.Action.STOP;
                              };
                          ControlKeys.send(action);
                        }));
    // streams.tick runs first, so the toasts, parrots, keys and desktop publish in the same tick
    // see the stream state it just updated.
    ClientTickEvents.END_CLIENT_TICK.register(
        client -> {
          streams.tick(client);
          MusicToasts.tick(client, streams);
          parrots.tick(client);
          keys.tick(client);
          if (desktopPlayer != null) desktopPlayer.publish(streams.headphonesNowPlaying());
        });
    ClientLifecycleEvents.CLIENT_STOPPING.register(
        client -> {
          if (desktopPlayer != null) desktopPlayer.close();
        });
  }

  /** Send this client's protocol version to a server that can receive play payloads. */
  private void sendHello() {
    // The helloSent flag stops the JOIN and REGISTER paths from both sending a hello on one
    // connection. The canSend check defers sending until the server accepts the channel.
    if (helloSent || !ClientPlayNetworking.canSend(ProtocolPayload.TYPE)) return;
    String version =
        FabricLoader.getInstance()
            .getModContainer("navidromecraft")
            .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");
    ClientPlayNetworking.send(
        new ProtocolPayload(MessageCodec.encode(new Message.Hello(Protocol.VERSION, version))));
    // Set only after a successful send, so an early return leaves the next event free to try
    // again.
    helloSent = true;
  }
}
