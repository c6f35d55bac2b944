/*
 * Passes the subtitle overlay to LyricsOverlay.feedCaptions at the start of each render-state
 * extraction, so the lyrics code sees the overlay before vanilla draws any subtitles.
 */
package com.prineto.navidromecraft.client.mixin;

import com.prineto.navidromecraft.client.ui.LyricsOverlay;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.SubtitleOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands the subtitle overlay to the lyrics overlay before it is drawn. */
@Mixin(SubtitleOverlay.class)
abstract class SubtitleOverlayMixin {

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void navidromecraft$feedLyrics(GuiGraphicsExtractor graphics, CallbackInfo callback) {
        // The HEAD injection never cancels, so vanilla's subtitle extraction always follows.
        LyricsOverlay.feedCaptions((SubtitleOverlay) (Object) this);
    }
}
