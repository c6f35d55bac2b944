/*
 * Gives the inventory controls first refusal on every mouse click in a container screen, before
 * vanilla's slot handling runs.
 */
package com.prineto.navidromecraft.client.mixin;

import com.prineto.navidromecraft.client.ui.InventoryControls;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Routes the inventory controls' clicks on all container screens. */
@Mixin(AbstractContainerScreen.class)
public abstract class ContainerScreenClickMixin {

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void navidromecraft$clickControls(MouseButtonEvent click, boolean doubled, CallbackInfoReturnable<Boolean> callback) {
        if (InventoryControls.clicked((Screen) (Object) this, click)) {
            // Setting a return value cancels the rest of mouseClicked, so a click the controls
            // consumed never reaches the slots underneath; otherwise vanilla handling proceeds
            // unchanged.
            callback.setReturnValue(true);
        }
    }
}
