// Stand-in (stubs/) for the game's BuiltInRegistries: registries that make an entry for any id they are given.
package net.minecraft.core.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

/**
 * Entry contents are guessed from the id path by the factories and tables below rather than taken
 * from game data, and the static block creates every potion, in name order, as the class loads.
 */
public final class BuiltInRegistries {
    /** Stand-in: makes the block of an id not seen yet (Block.byId: chests, ender chests and shulker boxes get their own kinds). */
    public static Function<Identifier, Block> blockFactory = Block::byId;

    public static final MappedRegistry<DataComponentType<?>> DATA_COMPONENT_TYPE = new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE, DataComponentType::plain);
    public static final MappedRegistry<MobEffect> MOB_EFFECT = new MappedRegistry<>(Registries.MOB_EFFECT,
            id -> new MobEffect(Component.literal(id.readableName()), id.hashCode() & 0xFFFFFF));
    public static final MappedRegistry<Potion> POTION = new MappedRegistry<>(Registries.POTION, BuiltInRegistries::makePotion);
    public static final MappedRegistry<Enchantment> ENCHANTMENT = new MappedRegistry<>(Registries.ENCHANTMENT, BuiltInRegistries::makeEnchantment);
    public static final MappedRegistry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, id -> blockFactory.apply(id));
    /**
     * Whether an item is a BlockItem is guessed from its path, so block items such as rail or
     * oak_door come out as plain Items here.
     */
    public static final MappedRegistry<Item> ITEM = new MappedRegistry<>(Registries.ITEM,
            id -> isBlockLike(id.getPath()) ? new BlockItem(id) : new Item(id));

    // Potion base name -> effect ids; ":L" / ":S" mark that long_ / strong_ variants exist.
    private static final Map<String, String> POTIONS = Map.ofEntries(
            Map.entry("water", ""), Map.entry("mundane", ""), Map.entry("thick", ""), Map.entry("awkward", ""),
            Map.entry("night_vision", "night_vision:L"), Map.entry("invisibility", "invisibility:L"),
            Map.entry("leaping", "jump_boost:LS"), Map.entry("fire_resistance", "fire_resistance:L"),
            Map.entry("swiftness", "speed:LS"), Map.entry("slowness", "slowness:LS"),
            Map.entry("water_breathing", "water_breathing:L"), Map.entry("healing", "instant_health:S"),
            Map.entry("harming", "instant_damage:S"), Map.entry("poison", "poison:LS"),
            Map.entry("regeneration", "regeneration:LS"), Map.entry("strength", "strength:LS"),
            Map.entry("weakness", "weakness:L"), Map.entry("slow_falling", "slow_falling:L"),
            Map.entry("turtle_master", "slowness+resistance:LS"), Map.entry("luck", "luck"),
            Map.entry("wind_charged", "wind_charged"), Map.entry("weaving", "weaving"),
            Map.entry("oozing", "oozing"), Map.entry("infested", "infested"));
    private static final Map<String, Integer> MAX_LEVELS = Map.ofEntries(
            Map.entry("protection", 4), Map.entry("fire_protection", 4), Map.entry("feather_falling", 4),
            Map.entry("blast_protection", 4), Map.entry("projectile_protection", 4), Map.entry("respiration", 3),
            Map.entry("thorns", 3), Map.entry("depth_strider", 3), Map.entry("frost_walker", 2), Map.entry("soul_speed", 3),
            Map.entry("swift_sneak", 3), Map.entry("sharpness", 5), Map.entry("smite", 5), Map.entry("bane_of_arthropods", 5),
            Map.entry("knockback", 2), Map.entry("fire_aspect", 2), Map.entry("looting", 3), Map.entry("sweeping_edge", 3),
            Map.entry("efficiency", 5), Map.entry("unbreaking", 3), Map.entry("fortune", 3), Map.entry("power", 5),
            Map.entry("punch", 2), Map.entry("luck_of_the_sea", 3), Map.entry("lure", 3), Map.entry("loyalty", 3),
            Map.entry("impaling", 5), Map.entry("riptide", 3), Map.entry("quick_charge", 3), Map.entry("piercing", 4),
            Map.entry("density", 5), Map.entry("breach", 4), Map.entry("wind_burst", 3));
    private static final Set<String> BLOCK_NAMES = Set.of("chest", "barrel", "crafting_table", "stonecutter", "furnace",
            "blast_furnace", "smoker", "hopper", "dropper", "dispenser", "stone", "cobblestone", "dirt", "grass_block", "sand",
            "gravel", "glass", "torch", "bookshelf", "anvil", "lectern", "obsidian", "netherrack", "deepslate", "stock_ticker");

    static {
        DataComponents.bootstrap();
        List<String> potions = new ArrayList<>();
        POTIONS.forEach((name, effects) -> {
            potions.add(name);
            String variants = effects.contains(":") ? effects.substring(effects.indexOf(':') + 1) : "";
            if (variants.contains("L")) {
                potions.add("long_" + name);
            }
            if (variants.contains("S")) {
                potions.add("strong_" + name);
            }
        });
        potions.stream().sorted().forEach(path -> POTION.getValue(Identifier.withDefaultNamespace(path)));
    }

    private BuiltInRegistries() {
    }

    /** Chests, barrels, shulker boxes, logs, planks and other plainly named blocks. */
    private static boolean isBlockLike(String path) {
        return BLOCK_NAMES.contains(path) || path.endsWith("shulker_box") || path.endsWith("_chest")
                || path.matches(".*_(log|wood|planks|bricks|slab|stairs|wall|fence|glass|ore|block|wool|concrete|terracotta|torch|stone)");
    }

    private static Potion makePotion(Identifier id) {
        String path = id.getPath();
        boolean strong = path.startsWith("strong_");
        boolean extended = path.startsWith("long_");
        String name = strong ? path.substring(7) : extended ? path.substring(5) : path;
        String effects = POTIONS.getOrDefault(name, "");
        int colon = effects.indexOf(':');
        List<MobEffectInstance> instances = new ArrayList<>();
        for (String effect : (colon >= 0 ? effects.substring(0, colon) : effects).split("\\+")) {
            if (!effect.isEmpty()) {
                boolean instant = effect.startsWith("instant_");
                // Every potion gets 3600 ticks, 9600 when long and 1800 with amplifier 1 when
                // strong; the game sets times per potion, so regeneration and poison last 900
                // ticks and luck 6000 there.
                instances.add(new MobEffectInstance(MOB_EFFECT.get(Identifier.withDefaultNamespace(effect)).orElseThrow(),
                        instant ? 1 : extended ? 9600 : strong ? 1800 : 3600, strong ? 1 : 0));
            }
        }
        return new Potion(name, instances.toArray(MobEffectInstance[]::new));
    }

    private static Enchantment makeEnchantment(Identifier id) {
        String path = id.getPath();
        String name = path.endsWith("_curse")
                ? "Curse of " + Identifier.withDefaultNamespace(path.substring(0, path.length() - 6)).readableName()
                : id.readableName();
        return new Enchantment(Component.literal(name), MAX_LEVELS.getOrDefault(path, 1));
    }
}
