// Stand-in for a menu slot: its container, item and place in the window.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    public final int x;
    public final int y;
    private ItemStack item = ItemStack.EMPTY;

    public Slot(Container container, int x, int y) {
        this.container = container;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return item;
    }

    public void set(ItemStack stack) {
        item = stack;
    }
}
