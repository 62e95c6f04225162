// Stand-in (stubs/) for the game's ClientRecipeBook: the world's known recipes, one collection per result item.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;

public class ClientRecipeBook {
    public List<RecipeCollection> getCollections() {
        Map<String, List<RecipeDisplayEntry>> byResult = new LinkedHashMap<>();
        for (RecipeDisplayEntry entry : RecipeManager.entries()) {
            ItemStack result = entry.display().result().resolveForFirstStack(null);
            // Groups every recipe by result item, unlike the game, which groups the player's known
            // recipes by recipe book group.
            byResult.computeIfAbsent(String.valueOf(BuiltInRegistries.ITEM.getKey(result.getItem())), key -> new ArrayList<>()).add(entry);
        }
        List<RecipeCollection> collections = new ArrayList<>();
        byResult.values().forEach(entries -> collections.add(new RecipeCollection(entries)));
        return collections;
    }
}
