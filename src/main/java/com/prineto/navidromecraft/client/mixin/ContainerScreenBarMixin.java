/*
 * Hooks every container screen's drawing and tooltip steps. After the contents are extracted, the
 * inventory controls and then the panel covers are drawn over them; before the tooltip is
 * extracted, the panel covers may veto it.
 */
package com.prineto.navidromecraft.client.mixin;

import com.prineto.navidromecraft.client.ui.InventoryControls;
import com.prineto.navidromecraft.client.ui.PanelCovers;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the inventory controls and panel covers on all container screens. */
@Mixin(AbstractContainerScreen.class)
public abstract class ContainerScreenBarMixin {

    /**
     * TAIL runs after vanilla has extracted the contents, so the controls are layered over the
     * slots rather than under them.
     */
    @Inject(method = "extractContents", at = @At("TAIL"))
    private void navidromecraft$drawControls(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
        InventoryControls.drawn((Screen) (Object) this, graphics, mouseX, mouseY);
        // Covers are drawn after the controls, so where the two overlap the covers end up on top.
        PanelCovers.drawn((Screen) (Object) this, graphics);
    }

    @Inject(method = "extractTooltip", at = @At("HEAD"), cancellable = true)
    private void navidromecraft$hideReplacedTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                                    CallbackInfo callback) {
        // Cancelling at HEAD skips vanilla's tooltip extraction entirely for that frame.
        if (PanelCovers.hidesTooltip((Screen) (Object) this)) callback.cancel();
    }
}
