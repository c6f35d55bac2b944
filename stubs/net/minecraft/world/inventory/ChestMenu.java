// Stand-in for a chest's menu.
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {}
