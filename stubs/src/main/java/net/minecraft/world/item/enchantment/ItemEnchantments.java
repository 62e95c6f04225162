// Stand-in (stubs/) for the game's ItemEnchantments component: enchantments with levels.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());
    /** {"minecraft:sharpness": 5, ...}. */
    public static final Codec<ItemEnchantments> CODEC = Codec.of(ItemEnchantments::encode, ItemEnchantments::decode);
    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels) {
        this.levels = levels;
    }

    /** Stand-in: enchantments by id, e.g. {"minecraft:sharpness": 5}. */
    public static ItemEnchantments of(Map<String, Integer> idsToLevels) {
        Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels = new Object2IntLinkedOpenHashMap<>();
        idsToLevels.forEach((id, level) -> {
            // Levels of zero or less are dropped and no upper bound is set; the game's codec
            // accepts only levels 1 to 255.
            if (level > 0) {
                // Looks the id up in a static registry, while the game keeps enchantments in a
                // data-driven registry of the world.
                levels.put(BuiltInRegistries.ENCHANTMENT.get(Identifier.parse(id)).orElseThrow(), (int) level);
            }
        });
        return levels.isEmpty() ? EMPTY : new ItemEnchantments(levels);
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Object2IntMaps.unmodifiable(levels).object2IntEntrySet();
    }

    private static JsonElement encode(ItemEnchantments enchantments) {
        JsonObject json = new JsonObject();
        enchantments.levels.object2IntEntrySet().forEach(entry -> json.addProperty(entry.getKey().getRegisteredName(), entry.getIntValue()));
        return json;
    }

    private static ItemEnchantments decode(JsonElement json) {
        Map<String, Integer> levels = new LinkedHashMap<>();
        json.getAsJsonObject().entrySet().forEach(entry -> levels.put(entry.getKey(), entry.getValue().getAsInt()));
        return of(levels);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemEnchantments enchantments && levels.equals(enchantments.levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(", ", "{", "}");
        levels.object2IntEntrySet().forEach(entry -> joiner.add(entry.getKey().getRegisteredName() + "=" + entry.getIntValue()));
        return joiner.toString();
    }
}
