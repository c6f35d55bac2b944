/*
 * Joins the game's sound volumes to NoiseCancelling: the sound engine computes each sound's volume
 * in calculateVolume, both when a sound starts and when a category is refreshed, so answering 0
 * there mutes what NoiseCancelling silences, and NoiseCancelling.apply's refresh reaches sounds
 * already playing.
 */
package com.prineto.navidromecraft.client.mixin;

import com.prineto.navidromecraft.client.audio.NoiseCancelling;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Silences the game sounds that noise cancelling mutes. */
@Mixin(SoundEngine.class)
abstract class SoundEngineMixin {

    @Inject(method = "calculateVolume(Lnet/minecraft/client/resources/sounds/SoundInstance;)F", at = @At("HEAD"), cancellable = true)
    private void navidromecraft$noiseCancelling(SoundInstance sound, CallbackInfoReturnable<Float> result) {
        if (NoiseCancelling.silences(sound.getSource(), sound)) {
            result.setReturnValue(0F);
        }
    }
}
