/*
 * Records the custom parts of an item stack as a canonical JSON string plus a digest of its
 * identity components, and can rebuild a stack from that string. capture walks a fixed list of
 * component ids and keeps those that differ from a default stack of the same item. It serializes
 * only when at least one identity component differs, so presentation-only changes yield empty
 * strings. Results, empty ones included, are kept in a 128-entry least-recently-used cache guarded
 * by locking the map. encode and customVariant share capture, so asking for both serializes once.
 */
package dev.nick.invsearch.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

final class StoredItemData {
	/**
	 * The length cap applies both to encoded output and to input accepted by restore.
	 */
	static final int MAX_SERIALIZED_LENGTH = 65_536;
	private static final Set<String> IDENTITY = Set.of(
		"minecraft:item_name",
		"minecraft:custom_name",
		"minecraft:item_model",
		"minecraft:custom_model_data",
		"minecraft:custom_data",
		"minecraft:lore"
	);
	private static final Set<String> PRESENTATION = Set.of(
		"minecraft:dyed_color",
		"minecraft:rarity",
		"minecraft:enchantment_glint_override",
		"minecraft:damage",
		"minecraft:tooltip_style"
	);
	/**
	 * Identity components followed by presentation components; Set.of fixes no order within each
	 * group.
	 */
	private static final List<String> SAVED_COMPONENTS = Stream.concat(IDENTITY.stream(), PRESENTATION.stream()).toList();
	/**
	 * Returned for empty stacks, stacks with no patch, non-custom stacks and failures.
	 */
	private static final Data EMPTY = new Data("", "");
	/**
	 * Access order makes reads refresh entries; putting a 129th entry evicts the least recently
	 * used one.
	 */
	private static final Map<CacheKey, Data> CACHE = new LinkedHashMap<>(128, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<CacheKey, Data> eldest) {
			return size() > 128;
		}
	};

	private record CacheKey(String itemId, DataComponentPatch patch) {
	}

	private StoredItemData() {
	}

	static String encode(ItemStack stack) {
		return capture(stack).components();
	}

	static String customVariant(ItemStack stack) {
		return capture(stack).variant();
	}

	private static Data capture(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return EMPTY;
		}
		DataComponentPatch patch = stack.getComponentsPatch();
		if (patch.isEmpty()) {
			return EMPTY;
		}
		// The key pairs the item id with the full patch, so equal patches on the same item share
		// one entry.
		CacheKey cacheKey = new CacheKey(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), patch);
		// Lookup and insert take the lock separately, so two threads may compute the same key and
		// the later put overwrites.
		synchronized (CACHE) {
			Data cached = CACHE.get(cacheKey);
			if (cached != null) {
				return cached;
			}
		}

		Data result = EMPTY;
		try {
			DataComponentPatch.Builder selected = DataComponentPatch.builder();
			ItemStack defaults = new ItemStack(stack.getItem());
			boolean custom = false;
			for (String id : SAVED_COMPONENTS) {
				DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE
					.getValue(Identifier.parse(id));
				// Ids with no registered component type are skipped.
				if (type == null) {
					continue;
				}
				Object value = stack.get(type);
				// Values equal to the default are skipped. A null value where the default has one
				// becomes a removal entry.
				if (Objects.equals(value, defaults.get(type))) {
					continue;
				}
				// Only identity components mark the stack as custom.
				custom |= IDENTITY.contains(id);
				if (value != null) {
					set(selected, type, value);
				} else {
					selected.remove(type);
				}
			}
			if (custom) {
				var encoded = DataComponentPatch.CODEC.encodeStart(JsonOps.INSTANCE, selected.build()).result();
				if (encoded.isPresent() && encoded.get().isJsonObject()) {
					JsonObject data = encoded.get().getAsJsonObject();
					JsonObject identity = new JsonObject();
					for (var entry : data.entrySet()) {
						// Removal entries are encoded with a leading "!". It is stripped for the
						// membership test, but the original key is kept.
						String id = entry.getKey().startsWith("!") ? entry.getKey().substring(1) : entry.getKey();
						if (IDENTITY.contains(id)) {
							identity.add(entry.getKey(), entry.getValue());
						}
					}
					// The stored string uses the whole patch and falls back to the selected
					// components if that encoding fails or exceeds the cap. If that is still too
					// long, the components string is empty while the variant digest is kept.
					JsonElement complete = DataComponentPatch.CODEC.encodeStart(JsonOps.INSTANCE, patch).result().orElse(data);
					String serialized = StoredItemDataFormat.canonical(complete);
					if (serialized.length() > MAX_SERIALIZED_LENGTH) {
						serialized = StoredItemDataFormat.canonical(data);
					}
					result = new Data(serialized.length() <= MAX_SERIALIZED_LENGTH ? serialized : "", StoredItemDataFormat.digest(identity));
				}
			}
		} catch (RuntimeException ignored) {
		}
		synchronized (CACHE) {
			CACHE.put(cacheKey, result);
		}
		return result;
	}

	/**
	 * Raw types let a value of unknown type be passed to the generic builder.
	 */
	@SuppressWarnings("unchecked")
	private static void set(
		DataComponentPatch.Builder builder,
		DataComponentType type,
		Object value
	) {
		builder.set(type, value);
	}

	static ItemStack restore(String itemId, String serialized) {
		// Blank or oversized input yields null without parsing.
		if (serialized == null || serialized.isBlank() || serialized.length() > MAX_SERIALIZED_LENGTH) {
			return null;
		}
		try {
			Identifier id = Identifier.tryParse(itemId);
			if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
				return null;
			}
			JsonElement json = JsonParser.parseString(serialized);
			if (!json.isJsonObject()) {
				return null;
			}
			// The return value is unused; any runtime exception it throws makes restore return
			// null.
			StoredItemDataFormat.canonical(json);
			var patch = DataComponentPatch.CODEC.parse(JsonOps.INSTANCE, json).result();
			if (patch.isEmpty()) {
				return null;
			}
			ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id));
			// An item whose new stack is empty cannot carry components, so null is returned.
			if (stack.isEmpty()) {
				return null;
			}
			stack.applyComponents(patch.get());
			return stack;
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	private record Data(String components, String variant) {
	}
}
