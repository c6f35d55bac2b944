// Stand-in for the game's item list: the items used here.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("air");
    public static final Item PAPER = new Item("paper");
    public static final Item LEATHER_HELMET = new Item("leather_helmet");

    private Items() {}
}
