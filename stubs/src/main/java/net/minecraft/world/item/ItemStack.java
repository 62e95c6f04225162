// Stand-in (stubs/) for the game's ItemStack: item, count and data components; only the members this project calls.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    /** {"id", "count", "components": patch}; parsing also takes the shortcuts of fromJson. */
    public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::toJson, json -> fromJson(json.getAsJsonObject()));
    private static final Identifier AIR = Identifier.withDefaultNamespace("air");
    private final Item item;
    private int count;
    // Items have no default components in this stand-in, so every component here is part of the patch.
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /**
     * Stand-in: a stack from JSON, e.g. {"id": "minecraft:diamond_sword", "count": 1, "name": "Blade",
     * "enchantments": {"minecraft:sharpness": 5}, "stored_enchantments": {...}, "potion": "minecraft:swiftness",
     * "contents": [{"slot": 0, "id": "minecraft:diamond", "count": 64}], "components": {component id: value, ...}}.
     */
    public static ItemStack fromJson(JsonObject json) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(json.get("id").getAsString()));
        ItemStack stack = new ItemStack(item, json.has("count") ? json.get("count").getAsInt() : 1);
        if (json.has("components")) {
            stack.applyComponents(DataComponentPatch.CODEC.fromJson(json.get("components")));
        }
        if (json.has("name")) {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(json.get("name").getAsString()));
        }
        if (json.has("enchantments")) {
            stack.set(DataComponents.ENCHANTMENTS, ItemEnchantments.CODEC.fromJson(json.get("enchantments")));
        }
        if (json.has("stored_enchantments")) {
            stack.set(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.CODEC.fromJson(json.get("stored_enchantments")));
        }
        if (json.has("potion")) {
            stack.set(DataComponents.POTION_CONTENTS, PotionContents.CODEC.fromJson(json.get("potion")));
        }
        if (json.has("contents")) {
            stack.set(DataComponents.CONTAINER, ItemContainerContents.CODEC.fromJson(json.get("contents")));
        }
        return stack;
    }

    /**
     * Empty stacks encode here as air with count 0, and fromJson takes any count, while the game's
     * ItemStack.CODEC rejects air and counts outside 1 to 99.
     */
    private static JsonElement toJson(ItemStack stack) {
        JsonObject json = new JsonObject();
        json.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        json.addProperty("count", stack.getCount());
        if (!stack.components.isEmpty()) {
            json.add("components", DataComponentPatch.CODEC.toJson(stack.getComponentsPatch()));
        }
        return json;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || count <= 0 || AIR.equals(item.id());
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public int getMaxStackSize() {
        Integer max = get(DataComponents.MAX_STACK_SIZE);
        return max != null ? max : getItem().getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /** The custom name, else the item name component, else the potion's name, else the item's readable name. */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name == null) {
            name = get(DataComponents.ITEM_NAME);
        }
        if (name == null) {
            name = potionName();
        }
        return name != null ? name : getItem().getName();
    }

    /**
     * This builds English text where the game's potions have translatable names. For example, a
     * splash potion whose potion is "swiftness" takes the default case and gives "Splash " +
     * "Potion of " + the readable name.
     */
    private Component potionName() {
        PotionContents contents = get(DataComponents.POTION_CONTENTS);
        String path = getItem().id().getPath();
        if (contents == null || !path.matches("potion|splash_potion|lingering_potion|tipped_arrow")) {
            return null;
        }
        String potion = contents.customName().orElse(contents.potion().map(holder -> holder.value().name()).orElse(null));
        if (potion == null) {
            return null;
        }
        String prefix = path.startsWith("splash") ? "Splash " : path.startsWith("lingering") ? "Lingering " : "";
        String effect = Identifier.withDefaultNamespace(potion).readableName();
        if (path.equals("tipped_arrow")) {
            return Component.literal("Arrow of " + effect);
        }
        return Component.literal(switch (potion) {
            case "water" -> prefix + "Water Bottle";
            case "mundane", "thick", "awkward" -> prefix + effect + " Potion";
            default -> prefix + "Potion of " + effect;
        });
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    /** Sets (or with null removes) a component; returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        components.forEach((type, value) -> setRaw(builder, type, value));
        return builder.build();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setRaw(DataComponentPatch.Builder builder, DataComponentType type, Object value) {
        builder.set(type, value);
    }

    public void applyComponents(DataComponentPatch patch) {
        if (this == EMPTY) {
            return;
        }
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet().entrySet()) {
            if (entry.getValue().isPresent()) {
                components.put(entry.getKey(), entry.getValue().get());
            } else {
                components.remove(entry.getKey());
            }
        }
    }

    /** Same from run to run: item id and component values hash by content. */
    public static int hashItemAndComponents(ItemStack stack) {
        return stack == null ? 0 : 31 * stack.getItem().hashCode() + (stack.isEmpty() ? 0 : stack.components.hashCode());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) {
            return a.isEmpty() && b.isEmpty();
        }
        return a.item == b.item && a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem() + (components.isEmpty() ? "" : " " + getComponentsPatch());
    }
}
