// Stand-in (stubs/) for the game's crafting recipes: shaped (a width x height pattern) or shapeless, and one result.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/**
 * Unlike the game, where CraftingRecipe is an interface extending Recipe with ShapedRecipe and
 * ShapelessRecipe as separate classes, this stub is one concrete final class that does not
 * implement Recipe and carries a shaped flag; its matches takes a plain row-by-row list with the
 * grid size instead of a CraftingInput and a Level.
 */
public final class CraftingRecipe {
    private final boolean shaped;
    private final int width;
    private final int height;
    private final List<Ingredient> cells;
    private final ItemStack result;

    /** Shaped: cells is the pattern row by row (null = empty); shapeless: cells are the ingredients. */
    public CraftingRecipe(boolean shaped, int width, int height, List<Ingredient> cells, ItemStack result) {
        this.shaped = shaped;
        this.width = width;
        this.height = height;
        this.cells = Collections.unmodifiableList(new ArrayList<>(cells));
        this.result = result;
    }

    public ItemStack result() {
        return result.copy();
    }

    /** One ingredient per filled slot. */
    public List<Ingredient> ingredients() {
        return cells.stream().filter(Objects::nonNull).toList();
    }

    public boolean fits(int gridWidth, int gridHeight) {
        return shaped ? width <= gridWidth && height <= gridHeight : cells.size() <= gridWidth * gridHeight;
    }

    /** Grid slots the filled cells go to when placed in the top-left corner of a grid this wide. */
    public List<Integer> placement(int gridWidth) {
        List<Integer> slots = new ArrayList<>();
        for (int cell = 0; cell < cells.size(); cell++) {
            if (cells.get(cell) != null) {
                slots.add(shaped ? cell / width * gridWidth + cell % width : slots.size());
            }
        }
        return slots;
    }

    /** Whether the grid (row by row) holds exactly this recipe: shaped at any offset, also mirrored. */
    public boolean matches(List<ItemStack> grid, int gridWidth, int gridHeight) {
        if (!shaped) {
            List<ItemStack> filled = grid.stream().filter(stack -> !stack.isEmpty()).toList();
            return filled.size() == cells.size() && assign(filled, new boolean[cells.size()], 0);
        }
        for (int dy = 0; dy + height <= gridHeight; dy++) {
            for (int dx = 0; dx + width <= gridWidth; dx++) {
                if (matchesAt(grid, gridWidth, gridHeight, dx, dy, false) || matchesAt(grid, gridWidth, gridHeight, dx, dy, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesAt(List<ItemStack> grid, int gridWidth, int gridHeight, int dx, int dy, boolean mirrored) {
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                int px = x - dx;
                int py = y - dy;
                Ingredient cell = px >= 0 && px < width && py >= 0 && py < height
                        ? cells.get(py * width + (mirrored ? width - 1 - px : px)) : null;
                ItemStack stack = grid.get(y * gridWidth + x);
                if (cell == null ? !stack.isEmpty() : !cell.test(stack)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean assign(List<ItemStack> stacks, boolean[] used, int index) {
        if (index == stacks.size()) {
            return true;
        }
        for (int cell = 0; cell < cells.size(); cell++) {
            if (!used[cell] && cells.get(cell).test(stacks.get(index))) {
                used[cell] = true;
                if (assign(stacks, used, index + 1)) {
                    return true;
                }
                used[cell] = false;
            }
        }
        return false;
    }

    public RecipeDisplay display() {
        List<SlotDisplay> slots = cells.stream().map(cell -> cell == null ? SlotDisplay.Empty.INSTANCE : cell.display()).toList();
        SlotDisplay shown = new SlotDisplay.ItemStackSlotDisplay(result);
        return shaped ? new ShapedCraftingRecipeDisplay(width, height, slots, shown) : new ShapelessCraftingRecipeDisplay(slots, shown);
    }
}
