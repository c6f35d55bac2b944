// Stand-in for a game screen: size, children, and the key and click paths with Fabric's
// per-screen allow events in front of the screen's own handling.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public class Screen {
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();

    public List<? extends GuiEventListener> children() {
        return children;
    }

    protected void addRenderableWidget(GuiEventListener widget) {
        children.add(widget);
    }

    protected void init() {}

    /** Opens the screen at this size: init, then AFTER_INIT (host side). */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        children.clear();
        init();
        ScreenEvents.AFTER_INIT.invoker().afterInit(Minecraft.getInstance(), this, width, height);
    }

    /** A key press as the game routes it: Fabric's allow event first (host side). */
    public final boolean pressKey(KeyEvent event) {
        return !ScreenKeyboardEvents.allowKeyPress(this).invoker().allowKeyPress(this, event) || keyPressed(event);
    }

    /** A click as the game routes it: Fabric's allow event first (host side). */
    public final boolean click(MouseButtonEvent event) {
        return !ScreenMouseEvents.allowMouseClick(this).invoker().allowMouseClick(this, event)
                || mouseClicked(event, false);
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        return false;
    }
}
