/*
 * Paints cover art over panel items in chest screens and hands the same screen to a PanelPreview.
 * A container-screen hook calls drawn, which does nothing until register has stored the instance;
 * it then draws the covers first and the preview after, so the preview is painted over them.
 * coverId is shared with PanelPreview, which reads the same custom model strings.
 */
package com.prineto.navidromecraft.client.ui;

import com.prineto.navidromecraft.client.mixin.ContainerScreenAccessor;
import com.prineto.navidromecraft.client.net.ProtocolPayload;
import com.prineto.navidromecraft.protocol.Message;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;

/**
 * Blits a cover over each panel item that names one in a chest screen, and
 * draws the hovered panel's preview. Only shown on servers that accept this
 * mod's payload; a panel with no known cover keeps its item model.
 */
public final class PanelCovers {
    private static final int SLOT_SIZE = 16;

    /**
     * Null until register; both static hooks check it.
     */
    private static PanelCovers active;

    private final CoverArt covers;
    private final PanelPreview preview;

    public PanelCovers(CoverArt covers) {
        this.covers = covers;
        this.preview = new PanelPreview(covers);
    }

    /** Start drawing (idempotent; one instance per client). */
    public void register() {
        active = this;
    }

    /** {@code ContainerScreenMixin} hook: paint the covers and the preview. */
    public static void drawn(Screen screen, GuiGraphicsExtractor graphics) {
        if (active != null) {
            active.draw(screen, graphics);
            active.preview.draw(screen, graphics);
        }
    }

    /** Whether the preview replaces the hovered item's tooltip for this screen. */
    public static boolean hidesTooltip(Screen screen) {
        // Needs both a registered instance and a preview placement, so a tooltip is hidden only
        // when the preview would be drawn.
        return active != null && PanelPreview.replacesTooltip(screen);
    }

    private void draw(Screen screen, GuiGraphicsExtractor graphics) {
        // Requires a chest-type screen that also exposes its window position through the accessor.
        if (!(screen instanceof ContainerScreen chest)
                || !(screen instanceof ContainerScreenAccessor accessor)) return;
        if (!ClientPlayNetworking.canSend(ProtocolPayload.TYPE)) return; // not our server
        // Every slot of the menu is checked, player inventory included; an item with no id or no
        // known texture is skipped and keeps its normal model.
        for (Slot slot : chest.getMenu().slots) {
            String id = coverId(slot.getItem());
            Identifier texture = id == null ? null : covers.texture(id);
            if (texture == null) continue;
            // Slot coordinates are relative to the window, so the window's left and top are added.
            int x = accessor.navidromecraft$leftPos() + slot.x;
            int y = accessor.navidromecraft$topPos() + slot.y;
            graphics.blit(texture, x, y, x + SLOT_SIZE, y + SLOT_SIZE, 0f, 1f, 0f, 1f);
        }
    }

    /** The cover id a panel stack names via custom_model_data, or null. */
    static String coverId(ItemStack stack) {
        CustomModelData data = stack.isEmpty() ? null : stack.get(DataComponents.CUSTOM_MODEL_DATA);
        if (data == null) return null;
        // The first string with the prefix wins; "navidromecraft:cover/abc" gives "abc". An empty
        // stack or one without custom model data gives null.
        for (String string : data.strings()) {
            if (string.startsWith(Message.COVER_MARKER)) {
                return string.substring(Message.COVER_MARKER.length());
            }
        }
        return null;
    }
}
