// Stand-in (stubs/) for the game's GUI draw target: records every draw call (after the pose transform) so a run can read what was shown.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** One recorded draw: kind is fill, outline, text, item or tooltip; (x1, y1)-(x2, y2) are screen corners. */
    public record Drawn(String kind, int x1, int y1, int x2, int y2, int color, String text, String itemId, int count) {
    }

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Drawn> records = new ArrayList<>();

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        record("fill", x1, y1, x2, y2, argb, null, null, 0);
    }

    public void outline(int x, int y, int width, int height, int argb) {
        record("outline", x, y, x + width, y + height, argb, null, null, 0);
    }

    public void text(Font font, String text, int x, int y, int argb) {
        if (text.isEmpty()) return; // draws nothing
        record("text", x, y, x + font.width(text), y + font.lineHeight, argb, text, null, 0);
    }

    public void centeredText(Font font, String text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb);
    }

    public void fakeItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        String id = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        record("item", x, y, x + 16, y + 16, 0, stack.getHoverName().getString(), id, stack.getCount());
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int mouseX, int mouseY) {
        List<String> text = new ArrayList<>();
        for (Component line : lines) text.add(line.getString());
        // Tooltips are drawn later, outside the pose, at the pointer.
        records.add(new Drawn("tooltip", mouseX, mouseY, mouseX, mouseY, 0, String.join("\n", text), null, 0));
    }

    /** Stand-in: everything drawn since the last clear, in draw order. */
    public List<Drawn> records() {
        return List.copyOf(records);
    }

    private void record(String kind, int x1, int y1, int x2, int y2, int color, String text, String itemId, int count) {
        // Nothing is rendered here; only the two corners pass through the pose and are recorded,
        // unlike the game, which submits the shape itself for drawing.
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f b = pose.transformPosition(x2, y2, new Vector2f());
        records.add(new Drawn(kind, Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), color, text, itemId, count));
    }
}
