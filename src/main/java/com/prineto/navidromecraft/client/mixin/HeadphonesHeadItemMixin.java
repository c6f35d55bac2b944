/*
 * Stops the humanoid armor layer from rendering a head-slot item whose custom model data lists the
 * headphones model string; every other slot and item keeps vanilla's answer from shouldRender.
 */
package com.prineto.navidromecraft.client.mixin;

import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the armor layer from drawing the headphones when they are worn in the
 * head slot.
 */
@Mixin(HumanoidArmorLayer.class)
abstract class HeadphonesHeadItemMixin {

    /**
     * Matched against the string list of the stack's custom model data component.
     */
    private static final String HEADPHONES_MODEL = "navidromecraft:headphones";

    @Inject(method = "shouldRender(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/EquipmentSlot;)Z", at = @At("HEAD"), cancellable = true)
    private static void navidromecraft$wornAsHeadItem(ItemStack stack, EquipmentSlot slot, CallbackInfoReturnable<Boolean> result) {
        // Non-head slots return without setting a value, leaving vanilla's shouldRender result in
        // place.
        if (slot != EquipmentSlot.HEAD) return;
        // A stack without this component yields null, which the next check leaves alone.
        CustomModelData data = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        if (data != null && data.strings().contains(HEADPHONES_MODEL)) {
            result.setReturnValue(false);
        }
    }
}
