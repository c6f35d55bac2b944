/*
 * Redirects the now-playing toast's two static text lookups to the label held by MusicToasts
 * whenever that label is non-null; with a null label both methods run as vanilla.
 */
package com.prineto.navidromecraft.client.mixin;

import com.prineto.navidromecraft.client.ui.MusicToasts;

import net.minecraft.client.gui.components.toasts.NowPlayingToast;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While a NavidromeCraft label is set, the now-playing toast shows that label
 * instead of the vanilla song name.
 */
@Mixin(NowPlayingToast.class)
abstract class NowPlayingToastMixin {

    /**
     * Returned as the current song name in place of vanilla's, only while a label is set.
     */
    private static final String NAVIDROMECRAFT_TRACK = "navidromecraft.now_playing";

    @Inject(method = "getCurrentSongName()Ljava/lang/String;", at = @At("HEAD"), cancellable = true)
    private static void navidromecraft$currentSong(CallbackInfoReturnable<String> result) {
        if (MusicToasts.label() != null) {
            result.setReturnValue(NAVIDROMECRAFT_TRACK);
        }
    }

    @Inject(method = "getNowPlayingString(Ljava/lang/String;)Lnet/minecraft/network/chat/Component;", at = @At("HEAD"), cancellable = true)
    private static void navidromecraft$nowPlayingText(String key, CallbackInfoReturnable<Component> result) {
        // Read once into a local so the null check and the returned text use the same value.
        String label = MusicToasts.label();
        if (label != null) {
            // The label is shown as literal text, not translated, and the key passed in is
            // ignored.
            result.setReturnValue(Component.literal(label));
        }
    }
}
