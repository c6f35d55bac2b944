// Stand-in for the game's subtitle overlay: keeps the captions of the sounds it is told about and
// draws them.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class SubtitleOverlay {
    private final List<Caption> captions = new ArrayList<>();

    /**
     * The range is ignored, though the game drops sounds heard beyond it.
     */
    public void onPlaySound(SoundInstance sound, WeighedSoundEvents events, float range) {
        Component text = events.getSubtitle();
        if (text == null) return;
        captions.removeIf(caption -> caption.text().getString().equals(text.getString()));
        captions.add(new Caption(text, new Vec3(sound.getX(), sound.getY(), sound.getZ())));
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        if (!Minecraft.getInstance().options.showSubtitles().get()) return;
        int y = graphics.guiHeight() - 30;
        for (Caption caption : captions) {
            graphics.text(Minecraft.getInstance().font, caption.text().getString(), graphics.guiWidth() - 100, y, -1);
            y -= 10;
        }
        // The game keeps each caption for a few seconds, but this stub drops all captions after
        // each draw.
        captions.clear();
    }

    /** The captions kept since the last draw (host side). */
    public List<Caption> captions() {
        return captions;
    }

    public record Caption(Component text, Vec3 location) {}
}
