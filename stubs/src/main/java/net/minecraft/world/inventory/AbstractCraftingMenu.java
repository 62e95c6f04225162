// Stand-in (stubs/) for the game's AbstractCraftingMenu: a crafting grid whose result comes from the known recipes.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;

public abstract class AbstractCraftingMenu extends AbstractContainerMenu {
    private final int width;
    private final int height;
    protected final SimpleContainer craftSlots;
    private final List<Slot> inputGridSlots = new ArrayList<>();
    private Slot resultSlot;

    protected AbstractCraftingMenu(int containerId, int width, int height) {
        super(containerId);
        this.width = width;
        this.height = height;
        this.craftSlots = new SimpleContainer(width * height);
    }

    protected Slot addResultSlot(int x, int y) {
        resultSlot = addSlot(new ResultSlot(this::craftResult, this::useIngredients, x, y));
        return resultSlot;
    }

    protected void addCraftingGridSlots(int left, int top) {
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                inputGridSlots.add(addSlot(new Slot(craftSlots, row * width + column, left + column * 18, top + row * 18)));
            }
        }
    }

    public Slot getResultSlot() {
        return resultSlot;
    }

    public int getGridWidth() {
        return width;
    }

    public int getGridHeight() {
        return height;
    }

    public List<Slot> getInputGridSlots() {
        return Collections.unmodifiableList(inputGridSlots);
    }

    private List<ItemStack> grid() {
        return inputGridSlots.stream().map(Slot::getItem).toList();
    }

    /** The output of the first known recipe the grid holds. */
    private ItemStack craftResult() {
        List<ItemStack> grid = grid();
        for (CraftingRecipe recipe : RecipeManager.craftingRecipes()) {
            if (recipe.fits(width, height) && recipe.matches(grid, width, height)) {
                return recipe.result();
            }
        }
        return ItemStack.EMPTY;
    }

    private void useIngredients() {
        for (Slot slot : inputGridSlots) {
            // Each filled grid slot loses one item; the game also leaves remainders such as an
            // empty bucket, which never happens here.
            slot.set(withCount(slot.getItem(), slot.getItem().getCount() - 1));
        }
    }

    /**
     * Puts a known recipe into the grid from the player's main and hotbar slots: the grid is emptied into the inventory
     * first, then one set of ingredients is placed (as many sets as there are, up to a stack, when useMaxItems).
     */
    public void placeRecipe(RecipeDisplayId id, boolean useMaxItems, Player player) {
        CraftingRecipe recipe = RecipeManager.crafting(id);
        if (recipe == null || !recipe.fits(width, height)) {
            return;
        }
        for (Slot slot : inputGridSlots) {
            slot.set(moveToSlots(slot.getItem(), playerSlots(true, true), false));
        }
        for (int sets = 0; sets < (useMaxItems ? 64 : 1) && placeOneSet(recipe); sets++) {
        }
    }

    private boolean placeOneSet(CraftingRecipe recipe) {
        List<ItemStack> before = slots.stream().map(Slot::getItem).toList();
        List<Ingredient> ingredients = recipe.ingredients();
        List<Integer> placement = recipe.placement(width);
        for (int i = 0; i < ingredients.size(); i++) {
            Slot target = inputGridSlots.get(placement.get(i));
            ItemStack here = target.getItem();
            Slot source = findSource(ingredients.get(i), here);
            if (source == null || !here.isEmpty() && here.getCount() >= target.getMaxStackSize(here)) {
                for (int slot = 0; slot < slots.size(); slot++) {
                    slots.get(slot).set(before.get(slot));
                }
                return false;
            }
            ItemStack taken = source.getItem();
            source.set(withCount(taken, taken.getCount() - 1));
            target.set(taken.copyWithCount(here.getCount() + 1));
        }
        return true;
    }

    private Slot findSource(Ingredient ingredient, ItemStack inGrid) {
        for (Slot slot : playerSlots(true, true)) {
            ItemStack stack = slot.getItem();
            if (ingredient.test(stack) && (inGrid.isEmpty() || ItemStack.isSameItemSameComponents(stack, inGrid))) {
                return slot;
            }
        }
        return null;
    }

    /** Grid, result, armour and offhand go to main + hotbar; main goes to the hotbar and back. */
    @Override
    protected List<Slot> quickMoveTargets(Slot from) {
        if (isPlayerSlot(from, true, false)) {
            return playerSlots(false, true);
        }
        if (isPlayerSlot(from, false, true)) {
            return playerSlots(true, false);
        }
        return playerSlots(true, true);
    }

    /** The menu closes: the grid's items go back into the inventory too. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        for (Slot slot : inputGridSlots) {
            if (!slot.getItem().isEmpty()) {
                player.getInventory().placeItemBackInInventory(slot.getItem());
                slot.set(ItemStack.EMPTY);
            }
        }
    }
}
