// Stand-in (stubs/) for the game's Item: an id, a readable name and the plain max-stack rule.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class Item {
    private static final Set<String> SINGLE = Set.of("potion", "splash_potion", "lingering_potion", "enchanted_book", "bow", "crossbow",
            "trident", "shield", "elytra", "fishing_rod", "flint_and_steel", "shears", "saddle", "totem_of_undying", "minecart",
            "written_book", "writable_book", "mushroom_stew", "rabbit_stew", "beetroot_soup", "suspicious_stew", "cake", "spyglass",
            "brush", "mace", "bundle", "carrot_on_a_stick", "warped_fungus_on_a_stick", "turtle_helmet", "debug_stick");
    private static final Set<String> SIXTEEN = Set.of("ender_pearl", "snowball", "egg", "blue_egg", "brown_egg", "bucket",
            "armor_stand", "honey_bottle", "wind_charge");
    private final Identifier id;

    /** Stand-in: items are made by BuiltInRegistries.ITEM for their id; use ITEM.getValue(id). */
    public Item(Identifier id) {
        this.id = id;
    }

    /** 1 for tools, armour, potions, shulker boxes, enchanted books and the like; 16 for pearls, snowballs, eggs, signs, buckets, banners; else 64. */
    public int getDefaultMaxStackSize() {
        // This is worked out from the id's path, while the game's Item reads the stack size set by
        // its properties, so any item these patterns miss gets 64.
        String path = id.getPath();
        if (SINGLE.contains(path) || path.endsWith("shulker_box") || path.endsWith("_bucket") || path.endsWith("_boat") || path.endsWith("_raft")
                || path.endsWith("_minecart") || path.endsWith("_bed") || path.startsWith("music_disc") || path.endsWith("_horse_armor")
                || path.matches(".*_(sword|pickaxe|axe|shovel|hoe|helmet|chestplate|leggings|boots)")) {
            return 1;
        }
        if (SIXTEEN.contains(path) || path.endsWith("_sign") || path.endsWith("_banner")) {
            return 16;
        }
        return 64;
    }

    public Component getName() {
        // This is a literal name built from the id, while the game's items give a translatable
        // name.
        return Component.literal(id.readableName());
    }

    /** Stand-in: the id this item was made for. */
    public Identifier id() {
        return id;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
