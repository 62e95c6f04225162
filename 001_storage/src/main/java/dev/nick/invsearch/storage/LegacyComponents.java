/*
 * Gives item stacks a component-style API over their NBT tags. DataComponents.get looks up a Key
 * by identity and wraps the matching tag data in ItemContainerContents, ItemEnchantments or
 * PotionContents, returning null when nothing applies. DataComponents.set writes PotionContents
 * back onto a stack. hashItemAndComponents gives a hash over item and tag.
 */
package dev.nick.invsearch.storage;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1262;
import net.minecraft.class_1293;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1812;
import net.minecraft.class_1833;
import net.minecraft.class_1842;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_1887;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class LegacyComponents {
	private LegacyComponents() {
	}

	public static int hashItemAndComponents(class_1799 stack) {
		// Combines the field_41178.method_10221 value of the stack's item with its method_7969
		// tag, so the stack count plays no part. Objects.hash also accepts a null tag.
		return Objects.hash(class_7923.field_41178.method_10221(stack.method_7909()), stack.method_7969());
	}

	public static final class DataComponents {
		/**
		 * get compares keys by reference, so a new Key with an equal name matches none of the
		 * constants. Only the enchantment keys use name, as the tag list to read.
		 */
		public record Key<T>(String name) {
		}

		public static final Key<ItemContainerContents> CONTAINER = new Key<>("container");
		public static final Key<ItemEnchantments> ENCHANTMENTS = new Key<>("Enchantments");
		public static final Key<ItemEnchantments> STORED_ENCHANTMENTS = new Key<>("StoredEnchantments");
		public static final Key<PotionContents> POTION_CONTENTS = new Key<>("potion");

		@SuppressWarnings("unchecked")
		public static <T> T get(class_1799 stack, Key<T> key) {
			// A null stack or one for which method_7960 is true gives null for every key.
			if (stack == null || stack.method_7960())
				return null;
			if (key == CONTAINER) {
				// A wrapper is returned only when this tag exists and holds an "Items" list.
				class_2487 tag = class_1747.method_38072(stack);
				// 9 is the NBT list tag type
				return tag == null || !tag.method_10573("Items", 9) ? null
						: (T) new ItemContainerContents(tag);
			}
			if (key == ENCHANTMENTS || key == STORED_ENCHANTMENTS) {
				class_2487 tag = stack.method_7969();
				// 10 is the NBT compound tag type
				return tag == null ? null : (T) new ItemEnchantments(tag.method_10554(key.name(), 10));
			}
			// Only items of class_1812 or class_1833 yield potion contents; every other key and
			// item gives null.
			if (key == POTION_CONTENTS && (stack.method_7909() instanceof class_1812 || stack.method_7909() instanceof class_1833))
				return (T) new PotionContents(stack);
			return null;
		}

		public static void set(class_1799 stack, Key<PotionContents> key, PotionContents contents) {
			// Each part is written only if present: the potion, then the color under
			// "CustomPotionColor", then the custom effect list.
			contents.potion().ifPresent(potion -> class_1844.method_8061(stack, potion.comp_349()));
			contents.customColor.ifPresent(color -> stack.method_7948().method_10569("CustomPotionColor", color));
			class_1844.method_8056(stack, contents.customEffects);
		}
	}

	public static final class ItemContainerContents {
		private final class_2487 tag;

		ItemContainerContents(class_2487 tag) {
			this.tag = tag;
		}

		/**
		 * Fills target from the stored tag through class_1262.method_5429.
		 */
		public void copyInto(class_2371<class_1799> target) {
			class_1262.method_5429(tag, target);
		}
	}

	public static final class ItemEnchantments {
		/**
		 * Maps each enchantment holder to its "lvl" value.
		 */
		private final Object2IntMap<class_6880<class_1887>> values = new Object2IntOpenHashMap<>();

		/**
		 * Entries whose id does not parse or is not in field_41176 are skipped. A repeated id
		 * keeps the level read last.
		 */
		ItemEnchantments(class_2499 list) {
			for (int index = 0; index < list.size(); index++) {
				class_2487 tag = list.method_10602(index);
				class_2960 id = class_2960.method_12829(tag.method_10558("id"));
				if (id != null)
					class_7923.field_41176.method_40264(class_5321.method_29179(class_7924.field_41265, id))
							.ifPresent(holder -> values.put(holder, tag.method_10550("lvl")));
			}
		}

		public boolean isEmpty() {
			return values.isEmpty();
		}

		public Set<Object2IntMap.Entry<class_6880<class_1887>>> entrySet() {
			return values.object2IntEntrySet();
		}
	}

	public static final class PotionContents {
		private final Optional<class_6880<class_1842>> potion;
		/**
		 * Empty means getColor works out the color from the effects.
		 */
		private final Optional<Integer> customColor;
		private final List<class_1293> customEffects;

		public PotionContents(class_6880<class_1842> potion) {
			this(Optional.of(potion), Optional.empty(), List.of());
		}

		public PotionContents(Optional<class_6880<class_1842>> potion, Optional<Integer> customColor, List<class_1293> customEffects) {
			this.potion = potion;
			this.customColor = customColor;
			this.customEffects = List.copyOf(customEffects);
		}

		PotionContents(class_1799 stack) {
			class_1842 value = class_1844.method_8063(stack);
			// A value equal to class_1847.field_8984 is stored as no potion; any other is looked
			// up again as a registry holder.
			potion = value == class_1847.field_8984 ? Optional.empty()
					: class_7923.field_41179.method_40264(class_5321.method_29179(class_7924.field_41215,
					class_7923.field_41179.method_10221(value)))
					.map(holder -> (class_6880<class_1842>) holder);
			// 99 matches any numeric NBT tag type
			customColor = stack.method_7985() && stack.method_7969().method_10573("CustomPotionColor", 99)
					? Optional.of(stack.method_7969().method_10550("CustomPotionColor"))
					: Optional.empty();
			customEffects = List.copyOf(class_1844.method_8068(stack));
		}

		public Optional<class_6880<class_1842>> potion() {
			return potion;
		}

		/**
		 * Returns a new list each call, with the base potion's effects first and the custom
		 * effects after them.
		 */
		public List<class_1293> getAllEffects() {
			List<class_1293> effects = new ArrayList<>();
			potion.ifPresent(value -> effects.addAll(value.comp_349().method_8049()));
			effects.addAll(customEffects);
			return effects;
		}

		public int getColor() {
			// A stored custom color always wins over the color computed from getAllEffects.
			return customColor.orElseGet(() -> class_1844.method_8055(getAllEffects()));
		}

		public static class_1799 createItemStack(class_1792 item, class_6880<class_1842> potion) {
			// Passes a new stack of item and the potion's comp_349 value to class_1844.method_8061
			// and returns its result.
			return class_1844.method_8061(new class_1799(item), potion.comp_349());
		}
	}
}
