/*
 * Turns key presses into player actions. register creates one unbound mapping per control under a
 * shared category and keeps a map from each mapping to its action. tick, called repeatedly with
 * the client, drains each mapping's queued presses and sends every press as an encoded Control
 * message. Presses of the lyrics key only flip the ClientSettings value and show the new state as
 * an overlay message. register must run before the first tick, because tick reads the lyrics
 * mapping that register assigns.
 */
package com.prineto.navidromecraft.client.input;

import com.prineto.navidromecraft.client.ClientSettings;
import com.prineto.navidromecraft.client.net.ProtocolPayload;
import com.prineto.navidromecraft.protocol.Message;
import com.prineto.navidromecraft.protocol.MessageCodec;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Player controls as keybinds. The client binds no keys by default, so each
 * one surfaces in the vanilla controls screen for the player to assign and can
 * be left unbound if unused. Media and volume keys are sent to the server;
 * the lyrics toggle only flips the local setting.
 */
public final class ControlKeys {
    /**
     * One category for every mapping here, so they are grouped together in the controls screen.
     */
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("navidromecraft", "headphones"));

    /**
     * Insertion order is registration order, so tick handles presses in the order bind was called.
     */
    private final Map<KeyMapping, Message.Action> bindings = new LinkedHashMap<>();
    private final ClientSettings settings;
    private KeyMapping lyrics;

    public ControlKeys(ClientSettings settings) {
        this.settings = settings;
    }

    public void register() {
        bind("panel", Message.Action.OPEN_PANEL);
        bind("audiomuse", Message.Action.OPEN_AUDIOMUSE);
        bind("play_pause", Message.Action.PLAY_PAUSE);
        bind("next", Message.Action.NEXT);
        bind("previous", Message.Action.PREVIOUS);
        bind("stop", Message.Action.STOP);
        bind("volume_up", Message.Action.VOLUME_UP);
        bind("volume_down", Message.Action.VOLUME_DOWN);
        bind("noise_cancel", Message.Action.NOISE_CANCEL);
        bind("favourite", Message.Action.FAVOURITE);
        // Stored outside bindings, so tick handles it locally instead of sending an action.
        lyrics = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.navidromecraft.lyrics",
                InputConstants.UNKNOWN.getValue(), CATEGORY));
    }

    private void bind(String name, Message.Action action) {
        KeyMapping mapping = new KeyMapping("key.navidromecraft." + name,
                InputConstants.UNKNOWN.getValue(), CATEGORY);
        bindings.put(KeyMappingHelper.registerKeyMapping(mapping), action);
    }

    public void tick(Minecraft client) {
        for (Map.Entry<KeyMapping, Message.Action> binding : bindings.entrySet()) {
            // A loop rather than one check: several presses can queue between ticks, and each one
            // sends its own message.
            while (binding.getKey().consumeClick()) {
                send(binding.getValue());
            }
        }
        while (lyrics.consumeClick()) {
            Component message = Component.literal(
                    "Lyrics on screen: " + (settings.toggleLyrics() ? "on" : "off"));
            // With no player the setting still flips, but nothing is shown.
            if (client.player != null) {
                client.player.sendOverlayMessage(message);
            }
        }
    }

    public static void send(Message.Action action) {
        // Key presses always send with remote set to false.
        send(action, false);
    }

    public static void send(Message.Action action, boolean remote) {
        // When the server cannot receive the payload type, the action is dropped without an error.
        if (ClientPlayNetworking.canSend(ProtocolPayload.TYPE)) {
            ClientPlayNetworking.send(new ProtocolPayload(
                    MessageCodec.encode(new Message.Control(action, remote))));
        }
    }
}
