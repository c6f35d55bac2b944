/*
 * Draws a small HUD icon marking that noise cancelling is active. register attaches draw as a HUD
 * element; draw returns unless the stream manager reports the request and headphones are worn,
 * then blits the whole icon texture into a 16-pixel square.
 */
package com.prineto.navidromecraft.client.ui;

import com.prineto.navidromecraft.client.audio.StreamManager;
import com.prineto.navidromecraft.client.audio.WornHeadphones;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * The on-screen "noise cancelling is on" indicator: a little icon pinned to
 * the bottom-left of the HUD, shown only when noise cancelling is
 * {@link StreamManager#noiseCancelRequested() requested} and headphones are
 * {@link WornHeadphones#worn worn}.
 */
public final class NoiseCancellingOverlay {
    private static final Identifier ID = Identifier.fromNamespaceAndPath("navidromecraft", "noise_cancelling");
    private static final Identifier ICON = Identifier.fromNamespaceAndPath("navidromecraft",
            "textures/item/icon/noise_cancel_on.png");

    private static final int SIZE = 16;                // icon size
    private static final int MARGIN = 4;               // bottom-left inset

    private final StreamManager streams;

    public NoiseCancellingOverlay(StreamManager streams) {
        this.streams = streams;
    }

    /** Attach the HUD element before the chat layer. */
    public void register() {
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, ID,
                (graphics, deltaTracker) -> draw(graphics));
    }

    private void draw(GuiGraphicsExtractor graphics) {
        // The request flag is checked before the client and headphones are looked up.
        if (!streams.noiseCancelRequested()) return;
        Minecraft client = Minecraft.getInstance();
        if (!WornHeadphones.worn(client)) return;

        // Both edges are inset 4 pixels from the corner: on a GUI 240 high the icon spans x 4 to
        // 20 and y 220 to 236.
        int bottom = graphics.guiHeight() - MARGIN;
        int top = bottom - SIZE;
        // UVs 0 to 1 take the full texture, scaled into the 16-pixel square.
        graphics.blit(ICON, MARGIN, top, MARGIN + SIZE, bottom,
                0f, 1f, 0f, 1f);
    }
}
