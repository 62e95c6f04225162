// Stand-in (stubs/) for the game's screen: widgets, drawing and input dispatch as this project and the launcher use them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    private static final int KEY_ESCAPE = 41;

    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private GuiEventListener focusedWidget;
    private GuiEventListener draggedWidget;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called by Minecraft.setScreen: runs added(), sets the size, drops the old widgets and builds new ones. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = new Font();
        this.width = width;
        this.height = height;
        added();
        clearWidgets();
        init();
    }

    protected void init() {
    }

    public void added() {
    }

    public void removed() {
    }

    public void tick() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    protected void clearWidgets() {
        widgets.clear();
        focusedWidget = null;
        draggedWidget = null;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void setInitialFocus(GuiEventListener widget) {
        focus(widget);
    }

    /** Stand-in: the live widget list (drawn in order; the first one under the pointer takes a click), as input listeners. */
    public List<AbstractWidget> children() {
        return widgets;
    }

    /** Stand-in: the focused widget, or null. */
    public GuiEventListener getFocused() {
        return focusedWidget;
    }

    /** One frame: the screen's own drawing, then the tooltip of a hovered widget. */
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractRenderState(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.getTooltip() != null && widget.isMouseOver(mouseX, mouseY)) {
                graphics.setComponentTooltipForNextFrame(font, List.of(widget.getTooltip().message()), mouseX, mouseY);
                break;
            }
        }
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(widgets)) widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.mouseClicked(event, doubled)) {
                // A press may rebuild the widgets; a widget that left the screen takes no focus.
                if (widgets.contains(widget)) {
                    focus(widget);
                    draggedWidget = widget;
                }
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        GuiEventListener widget = draggedWidget;
        draggedWidget = null;
        return widget != null && widget.mouseReleased(event);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.isMouseOver(mouseX, mouseY) && widget.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    /** Escape closes the screen; other keys go to the focused widget. */
    public boolean keyPressed(KeyEvent event) {
        // Escape always closes the screen here, unlike the game, which first asks
        // shouldCloseOnEsc() and also moves focus on Tab and the arrow keys.
        if (event.key() == KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focusedWidget != null && focusedWidget.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return focusedWidget != null && focusedWidget.charTyped(event);
    }

    private void focus(GuiEventListener widget) {
        if (focusedWidget == widget) return;
        if (focusedWidget != null) focusedWidget.setFocused(false);
        focusedWidget = widget;
        if (widget != null) widget.setFocused(true);
    }
}
