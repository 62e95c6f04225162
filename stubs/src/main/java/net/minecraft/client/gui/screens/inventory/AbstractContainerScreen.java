// Stand-in (stubs/) for the game's container screen: draws the menu's slots and sends slot clicks to the game mode.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    private static final int KEY_LEFT_SHIFT = 225;
    private static final int KEY_RIGHT_SHIFT = 229;

    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    public int leftPos;
    public int topPos;
    protected Slot hoveredSlot;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** The panel, the title, every slot's item, the widgets, the carried stack at the pointer, then the hovered slot's tooltip. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        graphics.text(font, title.getString(), leftPos + 8, topPos + 6, 0xFF404040);
        hoveredSlot = findSlot(mouseX, mouseY);
        for (Slot slot : menu.slots) graphics.fakeItem(slot.getItem(), leftPos + slot.x, topPos + slot.y);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.fakeItem(menu.getCarried(), mouseX - 8, mouseY - 8);
        if (hoveredSlot != null && !hoveredSlot.getItem().isEmpty() && menu.getCarried().isEmpty()) {
            graphics.setComponentTooltipForNextFrame(font, List.of(hoveredSlot.getItem().getHoverName()), mouseX, mouseY);
        }
    }

    /** Widgets first; then a slot under the pointer is clicked (left = 0, right = 1; shift held = quick move). */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        if (super.mouseClicked(event, doubled)) return true;
        Slot slot = findSlot(event.x(), event.y());
        // Buttons come in numbered 1 for left and 3 for right and are mapped to 0 and 1, unlike
        // the game's own events, which use GLFW's 0 and 1.
        if (slot == null || event.button() != 1 && event.button() != 3) return false;
        boolean shift = InputConstants.isKeyDown(KEY_LEFT_SHIFT) || InputConstants.isKeyDown(KEY_RIGHT_SHIFT);
        slotClicked(slot, menu.slots.indexOf(slot), event.button() == 1 ? 0 : 1, shift ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
        return true;
    }

    /** Stand-in entry too: the launcher clicks a slot by index through here. */
    public void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        // In this stub the slot argument is ignored and slotId is sent as given; the game's method
        // uses the slot's own index when a slot is passed.
        minecraft.gameMode.handleContainerInput(menu.containerId, slotId, button, input, minecraft.player);
    }

    /** Closing the screen closes the player's open container. */
    @Override
    public void onClose() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }

    private Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            int x = leftPos + slot.x;
            int y = topPos + slot.y;
            if (mouseX >= x - 1 && mouseY >= y - 1 && mouseX < x + 17 && mouseY < y + 17) return slot;
        }
        return null;
    }
}
