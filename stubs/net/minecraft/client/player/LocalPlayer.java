// Stand-in for the local player: position, equipment, active effects and the overlay message.
package net.minecraft.client.player;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final List<MobEffectInstance> effects = new CopyOnWriteArrayList<>();
    private volatile Component overlayMessage;

    public LocalPlayer(int id, Vec3 position) {
        super(id, position);
    }

    public synchronized ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public synchronized void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects;
    }

    /**
     * The message is only stored for the host to read, and no hotbar text is drawn.
     */
    public void sendOverlayMessage(Component message) {
        overlayMessage = message;
    }

    /** The message last shown over the hotbar (host side). */
    public Component overlayMessage() {
        return overlayMessage;
    }
}
