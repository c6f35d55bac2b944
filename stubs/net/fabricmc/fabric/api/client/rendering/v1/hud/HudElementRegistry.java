// Stand-in for Fabric API's HUD element registry; the stand-in HUD pass draws every element in
// the order attached.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<HudElement> ELEMENTS = new CopyOnWriteArrayList<>();

    private HudElementRegistry() {}

    public static void attachElementBefore(Identifier before, Identifier id, HudElement element) {
        ELEMENTS.add(element);
    }

    /** Host side: the HUD pass. */
    public static void extractAll(GuiGraphicsExtractor graphics) {
        for (HudElement element : ELEMENTS) element.extractRenderState(graphics, DeltaTracker.ONE);
    }
}
