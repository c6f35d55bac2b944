/*
 * Lays out and draws a tooltip replacement for panel items in container screens. placement
 * decides, from the hovered slot and the room around the window, whether a preview shows, on which
 * side and at which cover size; replacesTooltip and draw both call it, so the hidden tooltip and
 * the drawn preview agree. draw splits the item's lore into info and help, puts the help in its
 * own box or after the info, then draws the main box with cover, name and info.
 */
package com.prineto.navidromecraft.client.ui;

import com.prineto.navidromecraft.client.mixin.ContainerScreenAccessor;
import com.prineto.navidromecraft.client.net.ProtocolPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemLore;

/**
 * Replaces the hovered panel item's tooltip with a preview box beside the
 * container window: the cover (or the enlarged item), the name and the lore
 * text beneath - and, when there is room on the other side of the window,
 * the click help in a separate box (the lore block after the first blank
 * line).
 */
final class PanelPreview {
    /**
     * Any custom model string with this prefix marks a panel item, a broader test than the cover
     * prefix PanelCovers reads, so a panel without a cover still gets a preview.
     */
    private static final String NAMESPACE = "navidromecraft:";

    /** Gap between the window edge and the preview box. */
    private static final int GAP = 4;
    private static final int PADDING = 4;
    private static final int LINE_HEIGHT = 10;
    /** Cover sizes to try, largest first. */
    private static final int[] COVER_SIZES = {96, 64};
    private static final int ITEM_SIZE = 16;
    private static final int MAX_NAME_LINES = 3;
    /** Width of the separate help box. */
    private static final int HELP_WIDTH = 112;

    private static final int BACKGROUND = 0xE0101018;
    private static final int BORDER = 0xFF3A3A48;
    private static final int COVER_BACK = 0xFF24242E;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int TEXT_DIM = 0xFFB4B4C0;

    private final CoverArt covers;

    PanelPreview(CoverArt covers) {
        this.covers = covers;
    }

    /** Where the preview goes and what it shows. */
    private record Placement(
        ItemStack stack,
        int left,
        int top,
        int width,
        int height,
        int cover,
        /** Where the help column starts, or -1 when the help shares the info column. */
        int helpLeft
    ) {}

    /**
     * The preview for the hovered panel item in a container screen, or null
     * when nothing is shown: the box goes right of the window if it fits,
     * else left of it.
     */
    private static Placement placement(Screen screen) {
        // Needs a container screen with the accessor and a server that accepts this mod's payload,
        // the same gate the covers use.
        if (!(screen instanceof ContainerScreen)
                || !(screen instanceof ContainerScreenAccessor accessor)
                || !ClientPlayNetworking.canSend(ProtocolPayload.TYPE)) return null;
        Slot hovered = accessor.navidromecraft$hoveredSlot();
        // Slots of the player's own inventory get no preview.
        ItemStack hover = hovered == null || hovered.container instanceof Inventory
            ? ItemStack.EMPTY : hovered.getItem();
        // An empty or player-inventory slot gives an empty stack, which fails this check too.
        if (!isPanelItem(hover)) return null;
        int paneLeft = accessor.navidromecraft$leftPos();
        int paneRight = paneLeft + accessor.navidromecraft$imageWidth();
        int paneTop = accessor.navidromecraft$topPos();
        int paneHeight = accessor.navidromecraft$imageHeight();
        // Each size is tried on the right, then the left, before the smaller one; cover 96 makes
        // the box 104 wide, cover 64 makes it 72.
        for (int size : COVER_SIZES) {
            // The cover plus padding on both sides.
            int width = size + PADDING * 2;
            // Example: a screen 427 wide with window left 126 and width 176 gives paneRight 302;
            // 302 + 4 + 104 = 410 fits, so the box starts at 306 with cover 96, and the help box
            // goes at 126 - 4 - 112 = 10.
            if (paneRight + GAP + width <= screen.width) {
                // The help box goes left of the window when it fits there.
                int helpLeft = paneLeft - GAP - HELP_WIDTH;
                return new Placement(hover, paneRight + GAP, paneTop, width, paneHeight, size,
                    helpLeft >= 0 ? helpLeft : -1);
            }
            // When the box goes on the left, the help never gets its own box.
            if (paneLeft - GAP - width >= 0) {
                // Otherwise left of the window.
                return new Placement(hover, paneLeft - GAP - width, paneTop, width, paneHeight, size, -1);
            }
        }
        // Too little room on either side for even the smaller size means no preview, so the normal
        // tooltip stays.
        return null;
    }

    /** Whether this screen will replace its panel tooltips this frame. */
    static boolean replacesTooltip(Screen screen) {
        return placement(screen) != null;
    }

    /** Draw a preview of whatever panel item the player hovers. */
    void draw(Screen screen, GuiGraphicsExtractor graphics) {
        Placement placement = placement(screen);
        if (placement == null) return;
        Font font = Minecraft.getInstance().font;

        // The lore splits at its blank line: the first block is the info,
        // the second the click help. The help gets its own box when it has
        // a place, else it follows the info.
        List<Component> info = new ArrayList<>();
        List<Component> help = new ArrayList<>();
        splitLore(placement.stack(), info, help);

        // help is non-empty only when the lore has lines after its first blank line.
        if (placement.helpLeft() >= 0 && !help.isEmpty()) {
            drawHelp(graphics, font, help, placement.helpLeft(), placement.top());
        } else if (!help.isEmpty()) {
            // The empty component keeps a blank row between the info and the appended help, in
            // place of the blank line splitLore dropped.
            info.add(Component.empty());
            info.addAll(help);
        }

        // The box is as tall as the window and its top matches the window top.
        draw(graphics, placement.stack(), info, placement.left(), placement.top(),
            placement.width(), placement.height(), placement.cover());
    }

    private void draw(GuiGraphicsExtractor graphics, ItemStack stack, List<Component> info,
                      int left, int top, int width, int height, int cover) {
        Font font = Minecraft.getInstance().font;
        graphics.fill(left, top, left + width, top + height, BACKGROUND);
        graphics.outline(left, top, width, height, BORDER);

        int boxLeft = left + PADDING;
        int boxTop = top + PADDING;
        String id = PanelCovers.coverId(stack);
        // The large texture is preferred, with the slot-sized cover texture as the fallback.
        Identifier full = covers.largeTexture(id);
        Identifier art = full != null ? full : covers.texture(id);
        if (art != null) {
            graphics.blit(art, boxLeft, boxTop, boxLeft + cover, boxTop + cover, 0f, 1f, 0f, 1f);
        } else {
            // No cover: the item itself, scaled up to the cover size.
            graphics.fill(boxLeft, boxTop, boxLeft + cover, boxTop + cover, COVER_BACK);
            // The scale maps the 16-pixel item onto the cover square: 96 gives 6, 64 gives 4; the
            // push and pop keep it from reaching later drawing.
            float scale = cover / (float) ITEM_SIZE;
            graphics.pose().pushMatrix();
            graphics.pose().translate(boxLeft, boxTop);
            graphics.pose().scale(scale, scale);
            graphics.fakeItem(stack, 0, 0);
            graphics.pose().popMatrix();
        }

        int textWidth = width - PADDING * 2;
        int y = boxTop + cover + PADDING;
        int bottom = top + height - PADDING;
        List<FormattedCharSequence> name = font.split(stack.getHoverName(), textWidth);
        // Name rows stop at three, or sooner when the next row would pass the bottom padding.
        for (int i = 0; i < name.size() && i < MAX_NAME_LINES && y + LINE_HEIGHT <= bottom; i++, y += LINE_HEIGHT) {
            graphics.text(font, name.get(i), left + PADDING, y, TEXT);
        }
        // A half-padding gap separates the name from the info.
        y += PADDING / 2;
        for (FormattedCharSequence line : wrap(font, info, textWidth)) {
            // Info that runs past the box is cut off; with a box 166 high, cover 96 and a one-row
            // name, info starts 116 below the top and four rows fit before the limit at 162.
            if (y + LINE_HEIGHT > bottom) return;
            graphics.text(font, line, left + PADDING, y, TEXT_DIM);
            y += LINE_HEIGHT;
        }
    }

    /** The click help in its own box. */
    private static void drawHelp(GuiGraphicsExtractor graphics, Font font, List<Component> help, int left, int top) {
        // Text wraps at 104, the box width less padding on both sides.
        List<FormattedCharSequence> lines = wrap(font, help, HELP_WIDTH - PADDING * 2);
        // One extra row for the "Clicks" heading; three help rows make a box 8 + 40 = 48 high.
        int height = PADDING * 2 + LINE_HEIGHT * (lines.size() + 1);
        graphics.fill(left, top, left + HELP_WIDTH, top + height, BACKGROUND);
        graphics.outline(left, top, HELP_WIDTH, height, BORDER);
        graphics.text(font, "Clicks", left + PADDING, top + PADDING, TEXT_DIM);
        int y = top + PADDING + LINE_HEIGHT;
        for (FormattedCharSequence line : lines) {
            graphics.text(font, line, left + PADDING, y, TEXT);
            y += LINE_HEIGHT;
        }
    }

    /** Split the panel's lore at its first blank line. */
    private static void splitLore(ItemStack stack, List<Component> info, List<Component> help) {
        ItemLore lore = stack.get(DataComponents.LORE);
        // No lore leaves both lists empty.
        if (lore == null) return;
        List<Component> into = info;
        for (Component line : lore.lines()) {
            // Only the first blank line switches lists, and it is itself dropped; later blank
            // lines stay in help. Lore A, blank, B, blank, C gives info A and help B, blank, C.
            if (into == info && line.getString().isBlank()) {
                into = help;
            } else {
                into.add(line);
            }
        }
    }

    /** Wrap lore lines to the column, keeping blank lines. */
    private static List<FormattedCharSequence> wrap(Font font, List<Component> lines, int width) {
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component line : lines) {
            List<FormattedCharSequence> split = font.split(line, width);
            // A line that splits into no rows still gets an empty row, so its space is kept.
            if (split.isEmpty()) {
                wrapped.add(FormattedCharSequence.EMPTY);
            } else {
                wrapped.addAll(split);
            }
        }
        return wrapped;
    }

    private static boolean isPanelItem(ItemStack stack) {
        CustomModelData data = stack.isEmpty() ? null : stack.get(DataComponents.CUSTOM_MODEL_DATA);
        if (data == null) return false;
        for (String string : data.strings()) {
            if (string.startsWith(NAMESPACE)) return true;
        }
        return false;
    }
}
