/*
 * Caches cover textures by cover id, with large renderings under a "large:" key prefix. A miss
 * queues the key, and requestMore sends CoverRequest messages with at most six outstanding. accept
 * frees a slot and either registers a decoded DynamicTexture or marks the key absent; reset
 * releases everything.
 */
package com.prineto.navidromecraft.client.ui;

import com.prineto.navidromecraft.client.NavidromeCraftClient;
import com.prineto.navidromecraft.client.net.ProtocolPayload;
import com.prineto.navidromecraft.protocol.Message;
import com.prineto.navidromecraft.protocol.MessageCodec;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/** Turns server-relayed cover images into textures, requesting them on
 *  demand; lookups that miss queue a request and return null until it lands.
 *  The store is an LRU: past the cap, the oldest textures are released. */
public final class CoverArt {

    /**
     * Cap on registered textures; the insert that makes 401 entries evicts the least recently read
     * one.
     */
    private static final int MAX_COVERS = 400;
    private static final int MAX_IN_FLIGHT = 6;
    private static final String LARGE = "large:";

    /**
     * An access-ordered LinkedHashMap, so each get moves its entry to the end and iteration starts
     * at the least recently used key.
     */
    private final Map<String, Identifier> textures =
            new LinkedHashMap<>(64, 0.75f, true);
    /**
     * Keys whose reply was empty or failed to decode; lookup never requests these again until
     * reset.
     */
    private final Set<String> absent = new HashSet<>();
    private final Set<String> inFlight = new HashSet<>();
    private final ArrayDeque<String> waiting = new ArrayDeque<>();
    private int nextTextureNumber;

    /** The texture for a cover, requesting it if unknown; null while loading. */
    public Identifier texture(String coverId) {
        return coverId == null || coverId.isEmpty() ? null : lookup(coverId);
    }

    /** The larger rendering of a cover. */
    public Identifier largeTexture(String coverId) {
        return coverId == null || coverId.isEmpty() ? null : lookup(LARGE + coverId);
    }

    private Identifier lookup(String key) {
        Identifier loaded = textures.get(key);
        // A key that is already loaded, known absent, in flight or queued is not queued twice;
        // waiting.contains scans the deque linearly.
        if (loaded == null && !absent.contains(key)
                && !inFlight.contains(key) && !waiting.contains(key)) {
            waiting.add(key);
            requestMore();
        }
        return loaded;
    }

    public void accept(Message.Cover cover) {
        String key = (cover.large() ? LARGE : "") + cover.coverId();
        inFlight.remove(key);
        // The in-flight slot is freed before decoding, so the next queued request goes out even if
        // this image fails.
        requestMore();
        // An empty png array counts as no cover, and the key is never re-requested.
        if (cover.png().length == 0) {
            absent.add(key);
            return;
        }
        try {
            NativeImage image = NativeImage.read(cover.png());
            Identifier id = Identifier.fromNamespaceAndPath("navidromecraft",
                    "cover/" + nextTextureNumber++);
            Minecraft.getInstance().getTextureManager()
                    .register(id, new DynamicTexture(() -> "NavidromeCraft cover", image));
            textures.put(key, id);
            // Release the least recently used textures past the cap.
            Iterator<Identifier> oldest = textures.values().iterator();
            // One put exceeds the cap by at most one entry, so this loop normally releases exactly
            // the single oldest texture.
            while (textures.size() > MAX_COVERS && oldest.hasNext()) {
                Minecraft.getInstance().getTextureManager().release(oldest.next());
                oldest.remove();
            }
        } catch (IOException | RuntimeException e) {
            absent.add(key);
            NavidromeCraftClient.LOGGER.warn("Could not read cover art {}: {}", cover.coverId(), e.toString());
        }
    }

    /** Starts queued requests until the in-flight cap is reached. */
    private void requestMore() {
        // Stops early when the payload type cannot be sent; those keys stay waiting until a later
        // lookup or reply calls this again.
        while (inFlight.size() < MAX_IN_FLIGHT && !waiting.isEmpty()
                && ClientPlayNetworking.canSend(ProtocolPayload.TYPE)) {
            String key = waiting.poll();
            inFlight.add(key);
            boolean large = key.startsWith(LARGE);
            String coverId = large ? key.substring(LARGE.length()) : key;
            ClientPlayNetworking.send(new ProtocolPayload(
                    MessageCodec.encode(new Message.CoverRequest(coverId, large))));
        }
    }

    /** Drops every texture and forgets all pending and failed requests. */
    public void reset() {
        for (Identifier id : textures.values()) {
            Minecraft.getInstance().getTextureManager().release(id);
        }
        textures.clear();
        absent.clear();
        inFlight.clear();
        waiting.clear();
    }
}
