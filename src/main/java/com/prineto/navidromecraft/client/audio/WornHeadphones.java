/*
 * Checks the local player's head slot for an item whose custom model data strings include either
 * headphones marker. With no player, or an item without custom model data, it reports false.
 * StreamManager asks it each tick to decide whether the plugin's noise-canceling request takes
 * effect.
 */
package com.prineto.navidromecraft.client.audio;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;

/** Whether the local player wears headphones, recognized by custom model data strings. */
public final class WornHeadphones {

    /** Custom model data string of the headphones. */
    private static final String HEADPHONES_MODEL = "navidromecraft:headphones";
    /** Custom model data string of the built-in headphones. */
    private static final String BUILT_IN_MODEL = "navidromecraft:headphones_built_in";

    private WornHeadphones() {}

    /**
     * True when the item in the player's head slot carries one of the headphones strings in its
     * custom model data.
     */
    public static boolean worn(Minecraft client) {
        if (client.player == null) return false;
        ItemStack helmet = client.player.getItemBySlot(EquipmentSlot.HEAD);
        CustomModelData data = helmet.get(DataComponents.CUSTOM_MODEL_DATA);
        // Only exact matches in the string list count; the other custom model data fields are not
        // read.
        return data != null
                && (data.strings().contains(HEADPHONES_MODEL) || data.strings().contains(BUILT_IN_MODEL));
    }
}
