// Stand-in (stubs/) for the game's PotionContents component: only the members this project calls.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.component.DataComponents;

public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects, Optional<String> customName) {
    public static final int BASE_POTION_COLOR = 0xFF385DC6;
    /** A potion id string, or {"potion", "custom_color", "custom_effects": [{"id", "amplifier", "duration"}], "custom_name"}. */
    public static final Codec<PotionContents> CODEC = Codec.of(PotionContents::encode, PotionContents::decode);

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), Optional.empty(), List.of(), Optional.empty());
    }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> effects = new ArrayList<>();
        potion.ifPresent(holder -> effects.addAll(holder.value().getEffects()));
        effects.addAll(customEffects);
        return effects;
    }

    /** The custom colour, else the average colour of the effects, else the base potion colour (ARGB). */
    public int getColor() {
        if (customColor.isPresent()) {
            return customColor.get();
        }
        // Every effect counts once here, while the game's average weights each effect by its
        // amplifier plus one and skips effects that are not shown. For example, reds 255 and 0
        // give 255 / 2 = 127 here.
        int red = 0, green = 0, blue = 0, count = 0;
        for (MobEffectInstance effect : getAllEffects()) {
            int color = effect.getEffect().value().getColor();
            red += color >> 16 & 0xFF;
            green += color >> 8 & 0xFF;
            blue += color & 0xFF;
            count++;
        }
        return count == 0 ? BASE_POTION_COLOR : 0xFF000000 | red / count << 16 | green / count << 8 | blue / count;
    }

    private static JsonElement encode(PotionContents contents) {
        if (contents.customColor.isEmpty() && contents.customEffects.isEmpty() && contents.customName.isEmpty() && contents.potion.isPresent()) {
            return new JsonPrimitive(contents.potion.get().getRegisteredName());
        }
        JsonObject json = new JsonObject();
        contents.potion.ifPresent(holder -> json.addProperty("potion", holder.getRegisteredName()));
        contents.customColor.ifPresent(color -> json.addProperty("custom_color", color));
        if (!contents.customEffects.isEmpty()) {
            JsonArray effects = new JsonArray();
            for (MobEffectInstance effect : contents.customEffects) {
                JsonObject row = new JsonObject();
                row.addProperty("id", effect.getEffect().getRegisteredName());
                row.addProperty("amplifier", effect.getAmplifier());
                row.addProperty("duration", effect.getDuration());
                effects.add(row);
            }
            json.add("custom_effects", effects);
        }
        contents.customName.ifPresent(name -> json.addProperty("custom_name", name));
        return json;
    }

    private static PotionContents decode(JsonElement json) {
        if (json.isJsonPrimitive()) {
            return new PotionContents(potionHolder(json.getAsString()));
        }
        JsonObject object = json.getAsJsonObject();
        List<MobEffectInstance> effects = new ArrayList<>();
        if (object.has("custom_effects")) {
            for (JsonElement element : object.getAsJsonArray("custom_effects")) {
                JsonObject row = element.getAsJsonObject();
                effects.add(new MobEffectInstance(
                        BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(row.get("id").getAsString())).orElseThrow(),
                        row.has("duration") ? row.get("duration").getAsInt() : 0,
                        row.has("amplifier") ? row.get("amplifier").getAsInt() : 0));
            }
        }
        return new PotionContents(
                object.has("potion") ? Optional.of(potionHolder(object.get("potion").getAsString())) : Optional.empty(),
                object.has("custom_color") ? Optional.of(object.get("custom_color").getAsInt()) : Optional.empty(),
                List.copyOf(effects),
                object.has("custom_name") ? Optional.of(object.get("custom_name").getAsString()) : Optional.empty());
    }

    private static Holder<Potion> potionHolder(String id) {
        // An unknown potion or effect id throws from orElseThrow here, where the game's codec
        // returns an error result.
        return BuiltInRegistries.POTION.get(Identifier.parse(id)).orElseThrow();
    }
}
