/*
 * Makes isPartyParrot report true for any parrot whose entity id DancingParrots says dances to
 * headphones; for all other parrots the vanilla check runs unchanged.
 */
package com.prineto.navidromecraft.client.mixin;

import com.prineto.navidromecraft.client.world.DancingParrots;

import net.minecraft.world.entity.animal.parrot.Parrot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Parrots that dance to headphones report themselves as party parrots, so
 * they play vanilla's party dance.
 */
@Mixin(Parrot.class)
abstract class ParrotDanceMixin {

    @Inject(method = "isPartyParrot()Z", at = @At("HEAD"), cancellable = true)
    private void navidromecraft$danceToHeadphones(CallbackInfoReturnable<Boolean> result) {
        // The lookup is keyed by the parrot's numeric entity id; a false result never cancels, so
        // vanilla's own party check still decides.
        if (DancingParrots.dancesToHeadphones(((Parrot) (Object) this).getId())) {
            result.setReturnValue(true);
        }
    }
}
