package com.prineto.navidromecraft.client;

import com.prineto.navidromecraft.client.mixin.ContainerScreenAccessor;
import com.prineto.navidromecraft.client.ui.InventoryControls;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;

/**
 * The survival inventory screen as the game runs it with the mod's mixins applied: its layout is
 * exposed through ContainerScreenAccessor, and drawing and clicking go through the panel's hooks.
 */
public class PanelScreen extends InventoryScreen implements ContainerScreenAccessor {
    private static final Pattern TIMES = Pattern.compile("text \\d+ \\d+ (\\d+:\\d\\d( / \\d+:\\d\\d)?)");

    public PanelScreen() {
        super(new InventoryMenu());
        init(427, 240);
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

    /** What the panel draws with the mouse here. */
    public List<String> draw(int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(width, height);
        InventoryControls.drawn(this, graphics, mouseX, mouseY);
        return graphics.lines();
    }

    /** The play times the panel shows, such as "0:01 / 0:03", or null. */
    public String times() {
        for (String line : draw(0, 0)) {
            Matcher matcher = TIMES.matcher(line);
            if (matcher.matches()) return matcher.group(1);
        }
        return null;
    }

    /** Where the panel draws the icon with this name, as {x, y}, or null. */
    public int[] icon(String name) {
        for (String line : draw(0, 0)) {
            String[] parts = line.split(" ");
            if (parts[0].equals("item") && parts[1].equals("navidromecraft:icon/" + name)) {
                return new int[] {Integer.parseInt(parts[2]), Integer.parseInt(parts[3])};
            }
        }
        return null;
    }

    /** The tooltip drawn while the mouse is over the named icon. */
    public String hint(String name) {
        int[] at = icon(name);
        return draw(at[0], at[1]).stream().filter(line -> line.startsWith("tooltip ")).findFirst()
                .map(line -> line.substring("tooltip ".length())).orElse(null);
    }

    /** A right-click on the named icon, as the screen's click hook sees it. */
    public boolean rightClick(String name) {
        int[] at = icon(name);
        return click(new MouseButtonEvent(at[0], at[1], 1, 0));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // ContainerScreenClickMixin's hook at the head of mouseClicked.
        return InventoryControls.clicked(this, event);
    }
}
