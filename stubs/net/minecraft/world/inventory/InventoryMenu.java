// Stand-in for the player inventory's menu.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {}
