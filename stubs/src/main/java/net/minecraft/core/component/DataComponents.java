// Stand-in (stubs/) for the game's DataComponents: the component types this project reads, with their JSON codecs.
package net.minecraft.core.component;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Types register as the class loads, so bootstrap() does nothing; LORE holds a bare
 * List<Component> where the game uses ItemLore, and DAMAGE and MAX_STACK_SIZE accept any int,
 * unlike the game's non-negative and 1 to 99 limits.
 */
public final class DataComponents {
    private static final Codec<Integer> INT = Codec.of(JsonPrimitive::new, json -> json.getAsInt());
    private static final Codec<List<Component>> COMPONENTS = Codec.of(lines -> {
        JsonArray array = new JsonArray();
        lines.forEach(line -> array.add(ComponentSerialization.CODEC.toJson(line)));
        return array;
    }, json -> json.getAsJsonArray().asList().stream().map(ComponentSerialization.CODEC::fromJson).toList());

    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", ComponentSerialization.CODEC);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", ComponentSerialization.CODEC);
    public static final DataComponentType<List<Component>> LORE = register("lore", COMPONENTS);
    public static final DataComponentType<Integer> DAMAGE = register("damage", INT);
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", INT);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", PotionContents.CODEC);
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", ItemContainerContents.CODEC);

    private DataComponents() {
    }

    /** Stand-in: makes sure the types above are registered before any id is looked up. */
    public static void bootstrap() {
    }

    private static <T> DataComponentType<T> register(String path, Codec<T> codec) {
        Identifier id = Identifier.withDefaultNamespace(path);
        DataComponentType<T> type = new DataComponentType<>(id, codec);
        BuiltInRegistries.DATA_COMPONENT_TYPE.register(id, type);
        return type;
    }
}
