// Stand-in (stubs/) for the game's slider: a value 0..1 set by click or the left/right keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    private static final int KEY_RIGHT = 79;
    private static final int KEY_LEFT = 80;

    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(MouseButtonEvent event, boolean doubled) {
        // Only a click sets the value here; the game's slider also follows the pointer while it is
        // dragged.
        moveTo(event.x());
    }

    /** Left and right move the handle by one pixel of the track. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible || event.key() != KEY_LEFT && event.key() != KEY_RIGHT) return false;
        double step = 1.0D / Math.max(1, getWidth() - 8);
        changeSliderValue(value + (event.key() == KEY_LEFT ? -step : step));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF2C2C2C);
        int handleX = getX() + (int) (value * (getWidth() - 8));
        graphics.fill(handleX, getY(), handleX + 8, getY() + getHeight(), active ? 0xFFC0C0C0 : 0xFF6F6F6F);
        graphics.centeredText(WIDGET_FONT, getMessage().getString(), getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    private void moveTo(double mouseX) {
        changeSliderValue((mouseX - (getX() + 4)) / (getWidth() - 8));
    }

    private void changeSliderValue(double next) {
        double old = value;
        value = Math.max(0.0D, Math.min(1.0D, next));
        if (old != value) applyValue();
        updateMessage();
    }
}
