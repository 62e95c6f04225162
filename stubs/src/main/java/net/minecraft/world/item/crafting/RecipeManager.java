// Stand-in (stubs/) for the world's recipes: the launcher registers crafting and stonecutting recipes here.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.StonecutterRecipeDisplay;

/**
 * Unlike the game's RecipeManager, an instance the server fills from data packs, this stub keeps
 * every recipe in static collections shared by the whole process, filled only by the add methods,
 * with display ids numbered in the order of registration.
 */
public final class RecipeManager {
    private static final List<RecipeDisplayEntry> ENTRIES = new ArrayList<>();
    private static final Map<Integer, CraftingRecipe> CRAFTING = new HashMap<>();
    private static final List<SelectableRecipe.SingleInputEntry<StonecutterRecipe>> STONECUTTING = new ArrayList<>();

    private RecipeManager() {
    }

    /** A shaped recipe: cells row by row, width * height of them, each an item id ("a|b" for choices; "" for empty). */
    public static synchronized RecipeDisplayId addShaped(String result, int count, int width, int height, String... cells) {
        return addCrafting(shaped(result, count, width, height, cells));
    }

    private static CraftingRecipe shaped(String result, int count, int width, int height, String... cells) {
        if (cells.length != width * height) {
            throw new IllegalArgumentException("A " + width + "x" + height + " recipe needs " + width * height + " cells");
        }
        List<Ingredient> pattern = new ArrayList<>();
        for (String cell : cells) {
            pattern.add(cell == null || cell.isBlank() ? null : Ingredient.of(cell));
        }
        return new CraftingRecipe(true, width, height, pattern, stack(result, count));
    }

    /** A shapeless recipe: one item id per ingredient ("a|b" for choices). */
    public static synchronized RecipeDisplayId addShapeless(String result, int count, String... ingredients) {
        List<Ingredient> list = new ArrayList<>();
        for (String ingredient : ingredients) {
            list.add(Ingredient.of(ingredient));
        }
        return addCrafting(new CraftingRecipe(false, 0, 0, list, stack(result, count)));
    }

    /** A stonecutting recipe: one input item cut into count results. */
    public static synchronized RecipeDisplayId addStonecutting(String input, String result, int count) {
        RecipeDisplayId id = new RecipeDisplayId(ENTRIES.size());
        Ingredient ingredient = Ingredient.of(input);
        ItemStack output = stack(result, count);
        StonecutterRecipe recipe = new StonecutterRecipe(output);
        SlotDisplay shown = new SlotDisplay.ItemStackSlotDisplay(output);
        RecipeHolder<StonecutterRecipe> holder = new RecipeHolder<>(Identifier.fromNamespaceAndPath("standin", "recipe_" + id.index()), recipe);
        STONECUTTING.add(new SelectableRecipe.SingleInputEntry<>(ingredient, new SelectableRecipe<>(shown, Optional.of(holder))));
        ENTRIES.add(new RecipeDisplayEntry(id, new StonecutterRecipeDisplay(ingredient.display(), shown), Optional.of(List.of(ingredient))));
        return id;
    }

    private static RecipeDisplayId addCrafting(CraftingRecipe recipe) {
        RecipeDisplayId id = new RecipeDisplayId(ENTRIES.size());
        CRAFTING.put(id.index(), recipe);
        ENTRIES.add(new RecipeDisplayEntry(id, recipe.display(), Optional.of(recipe.ingredients())));
        return id;
    }

    private static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)), count);
    }

    /** Every recipe, as the recipe book lists them. */
    public static synchronized List<RecipeDisplayEntry> entries() {
        return List.copyOf(ENTRIES);
    }

    /** The crafting recipe with this display id, or null. */
    public static synchronized CraftingRecipe crafting(RecipeDisplayId id) {
        return CRAFTING.get(id.index());
    }

    /** Every crafting recipe, in the order listed. */
    public static synchronized List<CraftingRecipe> craftingRecipes() {
        return ENTRIES.stream().map(entry -> CRAFTING.get(entry.id().index())).filter(recipe -> recipe != null).toList();
    }

    public static synchronized SelectableRecipe.SingleInputSet<StonecutterRecipe> stonecutterRecipes() {
        return new SelectableRecipe.SingleInputSet<>(List.copyOf(STONECUTTING));
    }
}
