// Stand-in for the game's creative inventory screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.InventoryMenu;

/**
 * The game's screen uses its own item picker menu.
 */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public CreativeModeInventoryScreen(InventoryMenu menu) {
        super(menu);
        imageWidth = 195;
        imageHeight = 136;
    }
}
