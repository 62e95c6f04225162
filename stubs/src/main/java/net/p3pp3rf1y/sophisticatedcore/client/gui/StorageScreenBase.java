// Stand-in (stubs/) for the storage mods' screen base: a container screen whose slot clicks go through one handler.
package net.p3pp3rf1y.sophisticatedcore.client.gui;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public class StorageScreenBase<S extends AbstractContainerMenu> extends AbstractContainerScreen<S> {
    public StorageScreenBase(S menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    /** A click on menu slot slotIndex with the given button, sent to the game mode like any slot click. */
    protected void handleInventoryMouseClick(int slotIndex, int button, ContainerInput input) {
        Slot slot = slotIndex >= 0 && slotIndex < menu.slots.size() ? menu.getSlot(slotIndex) : null;
        slotClicked(slot, slotIndex, button, input);
    }
}
