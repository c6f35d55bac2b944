// Stand-in for the game's GUI drawing: every call is recorded as a line of text the host's part
// can read.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> lines = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /**
     * Only a text line is recorded and nothing is drawn; these coordinates are kept as given,
     * without the pose that the game applies to fills, outlines, text and blits.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        lines.add("fill " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + Integer.toHexString(color));
    }

    public void outline(int x, int y, int width, int height, int color) {
        lines.add("outline " + x + " " + y + " " + width + " " + height + " " + Integer.toHexString(color));
    }

    /**
     * The font and the color are ignored.
     */
    public void text(Font font, String text, int x, int y, int color) {
        lines.add("text " + x + " " + y + " " + text);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text.toString(), x, y, color);
    }

    /**
     * The UV coordinates are ignored, so only the texture id and the corners are recorded.
     */
    public void blit(Identifier texture, int x1, int y1, int x2, int y2, float u1, float u2, float v1, float v2) {
        lines.add("blit " + texture + " " + x1 + " " + y1 + " " + x2 + " " + y2);
    }

    /** Recorded where it lands on screen, through the pose. */
    public void fakeItem(ItemStack stack, int x, int y) {
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        lines.add("item " + stack + " " + Math.round(at.x) + " " + Math.round(at.y));
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        lines.add("tooltip " + text.getString());
    }

    /** What was drawn, one line per call (host side). */
    public List<String> lines() {
        return lines;
    }
}
