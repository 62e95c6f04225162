// Stand-in (stubs/) for the game's StonecutterMenu: input 0, result 1, main 2-28, hotbar 29-37; a button picks the recipe.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SelectableRecipe;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.StonecutterRecipe;

public class StonecutterMenu extends AbstractContainerMenu {
    private final SimpleContainer input = new SimpleContainer(1);
    private final Slot inputSlot;
    private SelectableRecipe.SingleInputSet<StonecutterRecipe> visibleRecipes = new SelectableRecipe.SingleInputSet<>(List.of());
    private int selectedRecipeIndex = -1;
    private Item shownFor;

    public StonecutterMenu(int containerId, Inventory inventory) {
        super(containerId);
        inputSlot = addSlot(new Slot(input, 0, 20, 33));
        // The result is worked out from the input and the selection on every read, while the
        // game's menu stores it in a result container when either changes.
        addSlot(new ResultSlot(this::result, this::useInput, 143, 33));
        addStandardInventorySlots(inventory, 8, 84);
    }

    /** A new input item shows its recipes and clears the selection. */
    private void refresh() {
        ItemStack stack = input.getItem(0);
        Item item = stack.isEmpty() ? null : stack.getItem();
        if (item != shownFor) {
            shownFor = item;
            selectedRecipeIndex = -1;
            visibleRecipes = RecipeManager.stonecutterRecipes().selectByInput(stack);
        }
    }

    public int getNumberOfVisibleRecipes() {
        refresh();
        return visibleRecipes.size();
    }

    public int getSelectedRecipeIndex() {
        refresh();
        return selectedRecipeIndex;
    }

    public SelectableRecipe.SingleInputSet<StonecutterRecipe> getVisibleRecipes() {
        refresh();
        return visibleRecipes;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        refresh();
        if (buttonId < 0 || buttonId >= visibleRecipes.size()) {
            return false;
        }
        selectedRecipeIndex = buttonId;
        return true;
    }

    private ItemStack result() {
        refresh();
        if (selectedRecipeIndex < 0) {
            return ItemStack.EMPTY;
        }
        return visibleRecipes.entries().get(selectedRecipeIndex).recipe().recipe()
                .map(holder -> holder.value().assemble(new SingleRecipeInput(input.getItem(0))))
                .orElse(ItemStack.EMPTY);
    }

    private void useInput() {
        ItemStack stack = input.getItem(0);
        input.setItem(0, withCount(stack, stack.getCount() - 1));
    }

    /** Input and result go to main + hotbar; an item with stonecutting recipes goes to the input, others main <-> hotbar. */
    @Override
    protected List<Slot> quickMoveTargets(Slot from) {
        if (!isPlayerSlot(from, true, true)) {
            return playerSlots(true, true);
        }
        if (!RecipeManager.stonecutterRecipes().selectByInput(from.getItem()).isEmpty()) {
            return List.of(inputSlot);
        }
        return isPlayerSlot(from, true, false) ? playerSlots(false, true) : playerSlots(true, false);
    }

    /** The menu closes: the input goes back into the inventory too. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        // The game's menu empties the input through clearContainer, which drops the stack when the
        // player is dead or disconnected; here placeItemBackInInventory is always used.
        if (!input.getItem(0).isEmpty()) {
            player.getInventory().placeItemBackInInventory(input.getItem(0));
            input.setItem(0, ItemStack.EMPTY);
        }
    }
}
