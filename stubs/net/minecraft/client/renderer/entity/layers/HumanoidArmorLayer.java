// Stand-in for the game's armor layer: whether an equipped item is drawn.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class HumanoidArmorLayer {
    private HumanoidArmorLayer() {}

    static boolean shouldRender(ItemStack stack, EquipmentSlot slot) {
        return !stack.isEmpty();
    }
}
