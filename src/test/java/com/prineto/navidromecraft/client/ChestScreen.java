package com.prineto.navidromecraft.client;

import com.prineto.navidromecraft.client.mixin.ContainerScreenAccessor;
import com.prineto.navidromecraft.client.ui.InventoryControls;
import com.prineto.navidromecraft.client.ui.PanelCovers;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;

/**
 * A chest screen as the game runs it with the mod's mixins applied: its layout is exposed through
 * ContainerScreenAccessor, and drawing goes through ContainerScreenBarMixin's hooks.
 */
public class ChestScreen extends ContainerScreen implements ContainerScreenAccessor {
    public ChestScreen(ChestMenu menu, int width, int height) {
        super(menu);
        init(width, height);
    }

    public void place(int left) {
        leftPos = left;
    }

    public void hover(Slot slot) {
        hoveredSlot = slot;
    }

    @Override
    public int navidromecraft$leftPos() {
        return leftPos;
    }

    @Override
    public int navidromecraft$topPos() {
        return topPos;
    }

    @Override
    public int navidromecraft$imageWidth() {
        return imageWidth;
    }

    @Override
    public int navidromecraft$imageHeight() {
        return imageHeight;
    }

    @Override
    public Slot navidromecraft$hoveredSlot() {
        return hoveredSlot;
    }

    /** The contents pass with the hooks at its end; the tooltip pass unless the hook cancels it. */
    public List<String> draw() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(width, height);
        InventoryControls.drawn(this, graphics, 0, 0);
        PanelCovers.drawn(this, graphics);
        if (!PanelCovers.hidesTooltip(this)) graphics.lines().add("vanilla tooltip");
        return graphics.lines();
    }
}
