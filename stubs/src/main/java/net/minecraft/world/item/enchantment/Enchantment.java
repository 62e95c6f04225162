// Stand-in (stubs/) for the game's Enchantment: a description and a max level; only the members this project calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public record Enchantment(Component description, int maxLevel) {
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    /** The name with its level in roman numerals (no level for a one-level enchantment at level 1); curses in red. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        MutableComponent name = enchantment.value().description().copy();
        // The game checks the curse tag, not an _curse id, and translates levels instead of fixed
        // numerals.
        name.withStyle(enchantment.getRegisteredName().endsWith("_curse") ? ChatFormatting.RED : ChatFormatting.GRAY);
        if (level != 1 || enchantment.value().maxLevel() != 1) {
            name.append(" ").append(level >= 1 && level <= ROMAN.length ? ROMAN[level - 1] : String.valueOf(level));
        }
        return name;
    }
}
