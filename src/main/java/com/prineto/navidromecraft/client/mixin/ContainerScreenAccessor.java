/*
 * Mixin accessor that exposes AbstractContainerScreen's private layout fields and its hovered
 * slot, so code outside the screen can find where the panel sits; Mixin supplies each getter by
 * reading the field named in its annotation.
 */
package com.prineto.navidromecraft.client.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Where a container screen was laid out, and which slot is hovered. */
@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenAccessor {
    @Accessor("leftPos")
    int navidromecraft$leftPos();

    @Accessor("topPos")
    int navidromecraft$topPos();

    @Accessor("imageWidth")
    int navidromecraft$imageWidth();

    @Accessor("imageHeight")
    int navidromecraft$imageHeight();

    @Accessor("hoveredSlot")
    Slot navidromecraft$hoveredSlot();
}
