/*
 * Builds lowercase search text for stored inventory rows, chest slot records and live item stacks,
 * and tests whether an already-normalized query is a substring of it. Item ids expand into several
 * spellings (full id, path, underscores as spaces), and enchantments and potion effects expand
 * into names with numeric and roman levels, so different phrasings of the same query all hit.
 * Variant signatures are sorted, comma-joined enchantment, potion and custom parts; they let
 * stacks be compared exactly, or by family with enchantment levels stripped. For shulker box
 * stacks, matching also looks one level into their stored contents. Every piece of text passes
 * through the private SearchTextBuilder, which normalizes parts and drops duplicates.
 */
package dev.nick.invsearch.storage;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;

final class StorageSearchText {
    /**
     * Compared against itemId output, which is already trimmed and lowercased, so this value has
     * to stay in that form.
     */
    private static final String ENCHANTED_BOOK_ITEM_ID = "minecraft:enchanted_book";
    /**
     * Holds static helpers only; the private constructor stops instances from being made.
     */
    private StorageSearchText() {
    }

    /**
     * Null and blank input both give "". Lowercasing with Locale.ROOT keeps results the same
     * whatever the default locale is. For example, "  Sharpness " becomes "sharpness".
     */
    static String normalize(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A blank query returns true, so an empty filter keeps every row; the slot and stack checks
     * below return false instead. The contains test is case-sensitive, so callers must pass a
     * normalized query.
     */
    static boolean inventoryRowMatches(StorageRepository.InventoryRow row, String normalizedQuery) {
        if (normalizedQuery == null || normalizedQuery.isBlank()) {
            return true;
        }
        return inventoryRowSearchText(row).contains(normalizedQuery);
    }

    /**
     * Uses the full slot text, including item id spellings, so a query like "diamond" can match on
     * the item alone.
     */
    static boolean slotMatches(StorageRepository.ChestSlotRecord slot, String normalizedQuery) {
        if (normalizedQuery == null || normalizedQuery.isBlank()) {
            return false;
        }
        return slotSearchText(slot, true).contains(normalizedQuery);
    }

    /**
     * Leaves out the item id, so only display name, potion, NBT and enchantment text can produce a
     * match.
     */
    static boolean slotMetadataMatches(StorageRepository.ChestSlotRecord slot, String normalizedQuery) {
        if (normalizedQuery == null || normalizedQuery.isBlank()) {
            return false;
        }
        return slotSearchText(slot, false).contains(normalizedQuery);
    }

    /**
     * The stack's own text is checked first; only when that fails is a shulker box's contents
     * scanned.
     */
    static boolean stackMatches(ItemStack stack, String normalizedQuery) {
        if (stack == null || stack.isEmpty() || normalizedQuery == null || normalizedQuery.isBlank()) {
            return false;
        }

        if (stackSearchText(stack, true).contains(normalizedQuery)) {
            return true;
        }

        return shulkerContainsQuery(stack, normalizedQuery);
    }

    /**
     * Uses exact set membership on normalized ids, so itemIds must hold values shaped like
     * "minecraft:diamond", not bare paths or mixed case.
     */
    static boolean stackOrNestedMatchesItemIds(ItemStack stack, Set<String> itemIds) {
        if (stack == null || stack.isEmpty() || itemIds == null || itemIds.isEmpty()) {
            return false;
        }

        if (itemIds.contains(itemId(stack))) {
            return true;
        }

        return shulkerContainsItemId(stack, itemIds);
    }

    /**
     * A null or blank variantSignature normalizes to "", which equals the signature of a stack
     * with no enchantments, potion or custom variant. A plain item therefore matches an empty
     * signature.
     */
    static boolean stackOrNestedMatchesItemVariant(ItemStack stack, String itemId, String variantSignature) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        String normalizedItemId = normalize(itemId);
        if (normalizedItemId.isBlank()) {
            return false;
        }

        String normalizedVariantSignature = normalize(variantSignature);
        if (
            normalizedItemId.equals(itemId(stack))
                && normalizedVariantSignature.equals(stackVariantSignature(stack))
        ) {
            return true;
        }

        return shulkerContainsItemVariant(stack, normalizedItemId, normalizedVariantSignature);
    }

    /**
     * The family must be non-blank, so a stack with no variant parts never matches here, unlike
     * the exact check above.
     */
    static boolean stackOrNestedMatchesItemVariantFamily(ItemStack stack, String itemId, String variantSignature) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        String normalizedItemId = normalize(itemId);
        String normalizedVariantFamily = variantFamilySignature(variantSignature);
        if (normalizedItemId.isBlank() || normalizedVariantFamily.isBlank()) {
            return false;
        }

        if (
            normalizedItemId.equals(itemId(stack))
                && normalizedVariantFamily.equals(stackVariantFamilySignature(stack))
        ) {
            return true;
        }

        return shulkerContainsItemVariantFamily(stack, normalizedItemId, normalizedVariantFamily);
    }

    /**
     * Returns the highest enchantment level found among matching stacks, or 0 when nothing matches
     * or the family is blank. exactVariant chooses whether the full signature or only the family
     * has to agree.
     */
    static int stackOrNestedItemVariantLevel(
        ItemStack stack,
        String itemId,
        String variantSignature,
        boolean exactVariant
    ) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }

        String normalizedItemId = normalize(itemId);
        if (normalizedItemId.isBlank()) {
            return 0;
        }

        String normalizedVariantSignature = normalize(variantSignature);
        String normalizedVariantFamily = variantFamilySignature(variantSignature);
        if (normalizedVariantFamily.isBlank()) {
            return 0;
        }

        // When the outer stack itself matches, its level is returned without scanning any nested
        // contents.
        if (normalizedItemId.equals(itemId(stack))) {
            boolean matches = exactVariant
                ? normalizedVariantSignature.equals(stackVariantSignature(stack))
                : normalizedVariantFamily.equals(stackVariantFamilySignature(stack));
            if (matches) {
                // The level comes from the enchantment ids in the family. For example, family
                // "minecraft:sharpness" on a stack with sharpness 4 gives 4.
                return stackVariantLevel(stack, normalizedVariantFamily);
            }
        }

        return shulkerItemVariantLevel(
            stack,
            normalizedItemId,
            normalizedVariantSignature,
            normalizedVariantFamily,
            exactVariant
        );
    }

    /**
     * Returns the best enchantment level among enchanted books, outer or nested, whose search text
     * contains the query; 0 otherwise.
     */
    static int stackOrNestedEnchantedBookQueryLevel(ItemStack stack, String normalizedQuery) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }

        String query = normalize(normalizedQuery);
        if (query.isBlank()) {
            return 0;
        }

        int level = 0;
        // Only an enchanted book whose full search text contains the query gets a level; other
        // items add nothing.
        if (
            ENCHANTED_BOOK_ITEM_ID.equals(itemId(stack))
                && stackSearchText(stack, true).contains(query)
        ) {
            level = Math.max(level, enchantedBookQueryLevel(stack, query));
        }

        return Math.max(level, shulkerEnchantedBookQueryLevel(stack, query));
    }

    static String itemId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        // Uses the registry key string, e.g. "minecraft:diamond_sword", normalized to match the
        // other ids in this class.
        return normalize(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    /**
     * Joins the raw component text with potion-derived words, so potions can be found by effect
     * name and level.
     */
    static String stackNbtSearchText(ItemStack stack) {
        SearchTextBuilder builder = new SearchTextBuilder();
        builder.append(stackNbtDataText(stack));
        appendPotionSearchText(builder, stack);
        return builder.text();
    }

    static String stackNbtDataText(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        // The components patch holds only the components that differ from the item's defaults, so
        // an unmodified stack gives "".
        return stack.getComponentsPatch().isEmpty() ? "" : stack.getComponentsPatch().toString();
    }

    /**
     * Enchantments appear as "id:level". Potions add the hex hash of the item and all its
     * components, so potions that differ in any component get different signatures. Sorting makes
     * enchantment order irrelevant. For example, sharpness 5 plus unbreaking 3 gives
     * "minecraft:sharpness:5,minecraft:unbreaking:3".
     */
    static String stackVariantSignature(ItemStack stack) {
        SearchTextBuilder builder = new SearchTextBuilder(",");
        appendEnchantmentSignature(builder, stack.get(DataComponents.ENCHANTMENTS));
        appendEnchantmentSignature(builder, stack.get(DataComponents.STORED_ENCHANTMENTS));
        if (stack.get(DataComponents.POTION_CONTENTS) != null) {
            builder.append("potion=" + Integer.toHexString(ItemStack.hashItemAndComponents(stack)));
        }
        appendCustomVariant(builder, StoredItemData.customVariant(stack));
        return builder.sortedText();
    }

    /**
     * Rebuilds a signature from stored columns, using the same part layout as
     * stackVariantSignature. Enchantment parts come from the comma-split enchantmentSignature, and
     * the potion part uses the stored nbtHash instead of recomputing a hash.
     */
    static String storedVariantSignature(
        String itemId,
        String nbtHash,
        String enchantmentSignature,
        String potionId,
        String customVariant
    ) {
        SearchTextBuilder builder = new SearchTextBuilder(",");
        if (enchantmentSignature != null) {
            for (String part : enchantmentSignature.split(",")) {
                builder.append(part);
            }
        }
        // A potion part is added only when the item or potionId marks a potion variant and a
        // non-blank hash exists.
        if (usesPotionVariant(itemId, potionId) && nbtHash != null && !nbtHash.isBlank()) {
            builder.append("potion=" + nbtHash);
        }
        appendCustomVariant(builder, customVariant);
        return builder.sortedText();
    }

    /**
     * The "custom=" prefix keeps custom parts apart from enchantment and potion parts after
     * sorting.
     */
    private static void appendCustomVariant(SearchTextBuilder builder, String customVariant) {
        if (customVariant != null && !customVariant.isBlank()) {
            builder.append("custom=" + customVariant);
        }
    }

    static String stackDisplayName(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        return stack.getHoverName().getString();
    }

    /**
     * Gives "" when there is no potion component or when the component has no base potion, for
     * example one that holds only custom effects.
     */
    static String stackPotionId(ItemStack stack) {
        PotionContents contents = stack == null ? null : stack.get(DataComponents.POTION_CONTENTS);
        if (contents == null || contents.potion().isEmpty()) {
            return "";
        }
        return normalize(contents.potion().orElseThrow().getRegisteredName());
    }

    /**
     * Returns null when the stack has no potion component.
     */
    static Integer stackPotionColor(ItemStack stack) {
        PotionContents contents = stack == null ? null : stack.get(DataComponents.POTION_CONTENTS);
        return contents == null ? null : contents.getColor();
    }

    /**
     * A non-blank explicit id wins. Items that are not potion variants get that blank id back
     * without any scan.
     */
    static String resolveStoredPotionId(String itemId, String potionId, String nbtSearch) {
        String explicitPotionId = normalize(potionId);
        // usesPotionVariant is called with an empty potionId here, so only the item id decides.
        if (!explicitPotionId.isBlank() || !usesPotionVariant(itemId, "")) {
            return explicitPotionId;
        }

        String searchText = normalize(nbtSearch);
        if (searchText.isBlank()) {
            return "";
        }

        // Scans every registered potion id for one that appears in the stored search text in
        // either of the two forms. If a shorter id is a prefix of a longer one and both match,
        // sorting by descending length picks the longer.
        return BuiltInRegistries.POTION.keySet().stream()
            .map(Identifier::toString)
            .filter(candidate ->
                searchText.contains("minecraft:potion / " + candidate)
                    || searchText.contains("potion=" + candidate)
            )
            .sorted(Comparator.comparingInt(String::length).reversed())
            .findFirst()
            .orElse("");
    }

    /**
     * A stored color wins; otherwise the color is derived from the potion id. An id that cannot be
     * parsed, or that is not registered, gives null.
     */
    static Integer resolveStoredPotionColor(String potionId, Integer potionColor) {
        if (potionColor != null) {
            return potionColor;
        }

        Identifier id = Identifier.tryParse(potionId == null ? "" : potionId);
        if (id == null) {
            return null;
        }

        return BuiltInRegistries.POTION.get(id)
            .map(potion -> new net.minecraft.world.item.alchemy.PotionContents(potion).getColor())
            .orElse(null);
    }

    /**
     * A non-blank stored name wins. Otherwise a potion stack of the given item and potion is built
     * and its hover name is used. Any parse or lookup failure returns displayName as given, which
     * may be null or blank.
     */
    static String resolveStoredDisplayName(String itemId, String displayName, String potionId) {
        if (displayName != null && !displayName.isBlank()) {
            return displayName;
        }

        Identifier itemIdentifier = Identifier.tryParse(itemId == null ? "" : itemId);
        Identifier potionIdentifier = Identifier.tryParse(potionId == null ? "" : potionId);
        if (itemIdentifier == null || potionIdentifier == null) {
            return displayName;
        }

        Item item = BuiltInRegistries.ITEM.getValue(itemIdentifier);
        // The containsKey check keeps an unregistered id from being used even if getValue returns
        // an item for it.
        if (item == null || !BuiltInRegistries.ITEM.containsKey(itemIdentifier)) {
            return displayName;
        }

        return BuiltInRegistries.POTION.get(potionIdentifier)
            .map(potion -> PotionContents.createItemStack(item, potion).getHoverName().getString())
            .orElse(displayName);
    }

    /**
     * Like stackVariantSignature, but enchantments contribute only their ids, so different levels
     * of one enchantment share a family. The potion part is still the full hash, so potions
     * compare exactly even in family mode.
     */
    private static String stackVariantFamilySignature(ItemStack stack) {
        SearchTextBuilder builder = new SearchTextBuilder(",");
        appendEnchantmentFamilySignature(builder, stack.get(DataComponents.ENCHANTMENTS));
        appendEnchantmentFamilySignature(builder, stack.get(DataComponents.STORED_ENCHANTMENTS));
        if (stack.get(DataComponents.POTION_CONTENTS) != null) {
            builder.append("potion=" + Integer.toHexString(ItemStack.hashItemAndComponents(stack)));
        }
        appendCustomVariant(builder, StoredItemData.customVariant(stack));
        return builder.sortedText();
    }

    /**
     * Treats each family part as an enchantment id and takes the highest level found across the
     * enchantment and stored-enchantment components. Potion and custom parts never equal an
     * enchantment name, so they add nothing.
     */
    private static int stackVariantLevel(ItemStack stack, String variantFamilySignature) {
        Set<String> enchantmentIds = variantFamilyParts(variantFamilySignature);
        if (enchantmentIds.isEmpty()) {
            return 0;
        }

        return Math.max(
            matchingEnchantmentLevel(stack.get(DataComponents.ENCHANTMENTS), enchantmentIds),
            matchingEnchantmentLevel(stack.get(DataComponents.STORED_ENCHANTMENTS), enchantmentIds)
        );
    }

    private static int matchingEnchantmentLevel(ItemEnchantments enchantments, Set<String> enchantmentIds) {
        if (enchantments == null || enchantments.isEmpty() || enchantmentIds.isEmpty()) {
            return 0;
        }

        int level = 0;
        for (it.unimi.dsi.fastutil.objects.Object2IntMap.Entry<net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment>> entry : enchantments.entrySet()) {
            // Registered names are normalized before comparison, because the family parts were
            // lowercased by the builder.
            if (enchantmentIds.contains(normalize(entry.getKey().getRegisteredName()))) {
                level = Math.max(level, entry.getIntValue());
            }
        }
        return level;
    }

    /**
     * First takes the level of an enchantment whose own text holds the query. If none does, for
     * example when the query matched only the display name, it falls back to the highest level of
     * any enchantment on the stack.
     */
    private static int enchantedBookQueryLevel(ItemStack stack, String normalizedQuery) {
        int level = Math.max(
            matchingQueryEnchantmentLevel(stack.get(DataComponents.ENCHANTMENTS), normalizedQuery),
            matchingQueryEnchantmentLevel(stack.get(DataComponents.STORED_ENCHANTMENTS), normalizedQuery)
        );
        if (level > 0) {
            return level;
        }

        return stackVariantLevel(stack, stackVariantFamilySignature(stack));
    }

    /**
     * Builds separate text for each enchantment, so a level is credited only to the enchantment
     * the query hits. For example, a book with sharpness 5 and unbreaking 3 queried with
     * "unbreaking" gives 3.
     */
    private static int matchingQueryEnchantmentLevel(ItemEnchantments enchantments, String normalizedQuery) {
        if (enchantments == null || enchantments.isEmpty() || normalizedQuery == null || normalizedQuery.isBlank()) {
            return 0;
        }

        int level = 0;
        for (it.unimi.dsi.fastutil.objects.Object2IntMap.Entry<net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment>> entry : enchantments.entrySet()) {
            int enchantmentLevel = entry.getIntValue();
            net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> holder = entry.getKey();
            net.minecraft.world.item.enchantment.Enchantment enchantment = holder.value();
            String id = holder.getRegisteredName();
            String name = enchantment.description().getString();

            SearchTextBuilder builder = new SearchTextBuilder();
            builder.append(id);
            appendItemId(builder, id);
            builder.append(name);
            // getFullname produces the displayed name with its level, so queries typed as the
            // tooltip shows them also match.
            builder.append(net.minecraft.world.item.enchantment.Enchantment.getFullname(holder, enchantmentLevel).getString());
            if (enchantmentLevel > 0) {
                builder.append(Integer.toString(enchantmentLevel));
                builder.append(romanLevel(enchantmentLevel));
                builder.append(name + " " + enchantmentLevel);
                builder.append(name + " " + romanLevel(enchantmentLevel));

                // For example, "minecraft:fire_aspect" at level 2 adds "fire aspect 2" and "fire
                // aspect ii".
                String path = itemPath(id).replace('_', ' ');
                builder.append(path + " " + enchantmentLevel);
                builder.append(path + " " + romanLevel(enchantmentLevel));
            }

            if (builder.text().contains(normalizedQuery)) {
                level = Math.max(level, enchantmentLevel);
            }
        }
        return level;
    }

    /**
     * A null row yields "", so it matches only through the blank-query shortcut in
     * inventoryRowMatches.
     */
    private static String inventoryRowSearchText(StorageRepository.InventoryRow row) {
        SearchTextBuilder builder = new SearchTextBuilder();
        if (row == null) {
            return "";
        }
        appendItemId(builder, row.item_id);
        builder.append(row.display_name);
        appendItemId(builder, row.potion_id);
        builder.append(row.nbt_hash);
        builder.append(row.nbt_search);
        appendEnchantments(builder, row.enchantments);
        return builder.text();
    }

    /**
     * Writes "id:level" parts; the builder lowercases them, which keeps them in line with
     * variantFamilySignature's parsing.
     */
    private static void appendEnchantmentSignature(SearchTextBuilder builder, ItemEnchantments enchantments) {
        if (enchantments == null || enchantments.isEmpty()) {
            return;
        }

        for (it.unimi.dsi.fastutil.objects.Object2IntMap.Entry<net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment>> entry : enchantments.entrySet()) {
            builder.append(entry.getKey().getRegisteredName() + ":" + entry.getIntValue());
        }
    }

    /**
     * Ids only, so levels 1 and 5 of one enchantment produce the same family part.
     */
    private static void appendEnchantmentFamilySignature(SearchTextBuilder builder, ItemEnchantments enchantments) {
        if (enchantments == null || enchantments.isEmpty()) {
            return;
        }

        for (it.unimi.dsi.fastutil.objects.Object2IntMap.Entry<net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment>> entry : enchantments.entrySet()) {
            builder.append(entry.getKey().getRegisteredName());
        }
    }

    /**
     * includeItemId separates the full slot match from the metadata-only match; every other field
     * is added in both cases.
     */
    private static String slotSearchText(StorageRepository.ChestSlotRecord slot, boolean includeItemId) {
        SearchTextBuilder builder = new SearchTextBuilder();
        if (slot == null) {
            return "";
        }
        if (includeItemId) {
            appendItemId(builder, slot.item_id);
        }
        builder.append(slot.display_name);
        appendItemId(builder, slot.potion_id);
        builder.append(slot.nbt_hash);
        builder.append(slot.nbt_search);
        appendEnchantments(builder, slot.enchantments);
        return builder.text();
    }

    /**
     * When includeItemId is false, both the item id and the hover name are left out, though potion
     * stacks still add their display name through stackNbtSearchText.
     */
    private static String stackSearchText(ItemStack stack, boolean includeItemId) {
        SearchTextBuilder builder = new SearchTextBuilder();
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        if (includeItemId) {
            appendItemId(builder, itemId(stack));
            builder.append(stack.getHoverName().getString());
        }
        builder.append(stackNbtSearchText(stack));
        appendEnchantments(builder, stack.get(DataComponents.ENCHANTMENTS));
        appendEnchantments(builder, stack.get(DataComponents.STORED_ENCHANTMENTS));
        return builder.text();
    }

    /**
     * Adds the display name, potion id spellings and name, the custom name, and for each effect
     * its id, name, and name with level. The amplifier counts from 0, so amplifier 1 becomes level
     * 2, giving e.g. "speed 2" and "speed ii".
     */
    private static void appendPotionSearchText(SearchTextBuilder builder, ItemStack stack) {
        PotionContents contents = stack == null ? null : stack.get(DataComponents.POTION_CONTENTS);
        if (contents == null) {
            return;
        }

        builder.append(stackDisplayName(stack));
        contents.potion().ifPresent(potion -> {
            appendItemId(builder, potion.getRegisteredName());
            builder.append(potion.value().name());
        });
        contents.customName().ifPresent(builder::append);

        for (MobEffectInstance effect : contents.getAllEffects()) {
            String effectId = effect.getEffect().getRegisteredName();
            String effectName = effect.getEffect().value().getDisplayName().getString();
            int level = effect.getAmplifier() + 1;
            appendItemId(builder, effectId);
            builder.append(effectName);
            builder.append(effectName + " " + level);
            builder.append(effectName + " " + romanLevel(level));
        }
    }

    /**
     * A non-blank potionId counts as a potion variant for any item; otherwise only the four listed
     * potion-bearing items qualify.
     */
    private static boolean usesPotionVariant(String itemId, String potionId) {
        if (potionId != null && !potionId.isBlank()) {
            return true;
        }

        return switch (normalize(itemId)) {
            case "minecraft:potion",
                "minecraft:splash_potion",
                "minecraft:lingering_potion",
                "minecraft:tipped_arrow" -> true;
            default -> false;
        };
    }

    /**
     * Adds four spellings. For example, "minecraft:diamond_sword" adds "minecraft:diamond_sword",
     * "minecraft:diamond sword", "diamond_sword" and "diamond sword"; the builder drops repeats
     * when there is no underscore.
     */
    private static void appendItemId(SearchTextBuilder builder, String itemId) {
        String normalized = normalize(itemId);
        if (normalized.isBlank()) {
            return;
        }
        builder.append(normalized);
        builder.append(normalized.replace('_', ' '));
        String path = itemPath(normalized);
        builder.append(path);
        builder.append(path.replace('_', ' '));
    }

    /**
     * Builds stored-record text that mirrors the live-component overload below. Null entries are
     * skipped, and the name-with-level forms are added only when a name is present.
     */
    private static void appendEnchantments(SearchTextBuilder builder, Iterable<StorageRepository.EnchantmentRecord> enchantments) {
        if (enchantments == null) {
            return;
        }
        for (StorageRepository.EnchantmentRecord enchantment : enchantments) {
            if (enchantment == null) {
                continue;
            }
            appendItemId(builder, enchantment.id);
            builder.append(enchantment.name);
            builder.append(enchantment.label);
            if (enchantment.level > 0) {
                builder.append(Integer.toString(enchantment.level));
                builder.append(romanLevel(enchantment.level));
                if (enchantment.name != null && !enchantment.name.isBlank()) {
                    builder.append(enchantment.name + " " + enchantment.level);
                    builder.append(enchantment.name + " " + romanLevel(enchantment.level));
                }
                // itemPath of a null or blank id is "", so the path-with-level forms are skipped
                // for records without an id.
                String path = itemPath(enchantment.id);
                if (!path.isBlank()) {
                    builder.append(path.replace('_', ' ') + " " + enchantment.level);
                    builder.append(path.replace('_', ' ') + " " + romanLevel(enchantment.level));
                }
            }
        }
    }

    /**
     * Same wording as matchingQueryEnchantmentLevel builds per enchantment, so stack-level matches
     * and per-enchantment levels agree.
     */
    private static void appendEnchantments(SearchTextBuilder builder, ItemEnchantments enchantments) {
        if (enchantments == null || enchantments.isEmpty()) {
            return;
        }
        for (it.unimi.dsi.fastutil.objects.Object2IntMap.Entry<net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment>> entry : enchantments.entrySet()) {
            int level = entry.getIntValue();
            net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> holder = entry.getKey();
            net.minecraft.world.item.enchantment.Enchantment enchantment = holder.value();
            String id = holder.getRegisteredName();
            String name = enchantment.description().getString();
            builder.append(id);
            appendItemId(builder, id);
            builder.append(name);
            builder.append(net.minecraft.world.item.enchantment.Enchantment.getFullname(holder, level).getString());
            if (level > 0) {
                builder.append(Integer.toString(level));
                builder.append(romanLevel(level));
                builder.append(name + " " + level);
                builder.append(name + " " + romanLevel(level));

                String path = itemPath(id).replace('_', ' ');
                builder.append(path + " " + level);
                builder.append(path + " " + romanLevel(level));
            }
        }
    }

    /**
     * Only block items whose block is a shulker box are opened. Nested stacks are tested with
     * stackSearchText, not stackMatches, so boxes inside boxes are not searched.
     */
    private static boolean shulkerContainsQuery(ItemStack stack, String normalizedQuery) {
        if (!(stack.getItem() instanceof net.minecraft.world.item.BlockItem blockItem)
            || !(blockItem.getBlock() instanceof net.minecraft.world.level.block.ShulkerBoxBlock)) {
            return false;
        }

        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        if (contents == null) {
            return false;
        }

        // A shulker box holds 27 slots.
        NonNullList<ItemStack> nestedStacks = NonNullList.withSize(27, ItemStack.EMPTY);
        // Slots the container does not fill stay ItemStack.EMPTY and are skipped by the isEmpty
        // check below.
        contents.copyInto(nestedStacks);
        for (ItemStack nestedStack : nestedStacks) {
            if (!nestedStack.isEmpty() && stackSearchText(nestedStack, true).contains(normalizedQuery)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same shulker gate and copy as above, but each nested stack is tested by exact id membership.
     */
    private static boolean shulkerContainsItemId(ItemStack stack, Set<String> itemIds) {
        if (!(stack.getItem() instanceof net.minecraft.world.item.BlockItem blockItem)
            || !(blockItem.getBlock() instanceof net.minecraft.world.level.block.ShulkerBoxBlock)) {
            return false;
        }

        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        if (contents == null) {
            return false;
        }

        NonNullList<ItemStack> nestedStacks = NonNullList.withSize(27, ItemStack.EMPTY);
        contents.copyInto(nestedStacks);
        for (ItemStack nestedStack : nestedStacks) {
            if (!nestedStack.isEmpty() && itemIds.contains(itemId(nestedStack))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nested stacks must agree on both item id and full variant signature; both arguments arrive
     * already normalized.
     */
    private static boolean shulkerContainsItemVariant(ItemStack stack, String itemId, String variantSignature) {
        if (!(stack.getItem() instanceof net.minecraft.world.item.BlockItem blockItem)
            || !(blockItem.getBlock() instanceof net.minecraft.world.level.block.ShulkerBoxBlock)) {
            return false;
        }

        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        if (contents == null) {
            return false;
        }

        NonNullList<ItemStack> nestedStacks = NonNullList.withSize(27, ItemStack.EMPTY);
        contents.copyInto(nestedStacks);
        for (ItemStack nestedStack : nestedStacks) {
            if (
                !nestedStack.isEmpty()
                    && itemId.equals(itemId(nestedStack))
                    && variantSignature.equals(stackVariantSignature(nestedStack))
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like the exact check, but compares family signatures, so nested enchantment levels may
     * differ.
     */
    private static boolean shulkerContainsItemVariantFamily(ItemStack stack, String itemId, String variantFamilySignature) {
        if (!(stack.getItem() instanceof net.minecraft.world.item.BlockItem blockItem)
            || !(blockItem.getBlock() instanceof net.minecraft.world.level.block.ShulkerBoxBlock)) {
            return false;
        }

        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        if (contents == null) {
            return false;
        }

        NonNullList<ItemStack> nestedStacks = NonNullList.withSize(27, ItemStack.EMPTY);
        contents.copyInto(nestedStacks);
        for (ItemStack nestedStack : nestedStacks) {
            if (
                !nestedStack.isEmpty()
                    && itemId.equals(itemId(nestedStack))
                    && variantFamilySignature.equals(stackVariantFamilySignature(nestedStack))
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the boolean scans, this visits every slot and keeps the highest level among matching
     * nested stacks.
     */
    private static int shulkerItemVariantLevel(
        ItemStack stack,
        String itemId,
        String variantSignature,
        String variantFamilySignature,
        boolean exactVariant
    ) {
        if (!(stack.getItem() instanceof net.minecraft.world.item.BlockItem blockItem)
            || !(blockItem.getBlock() instanceof net.minecraft.world.level.block.ShulkerBoxBlock)) {
            return 0;
        }

        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        if (contents == null) {
            return 0;
        }

        NonNullList<ItemStack> nestedStacks = NonNullList.withSize(27, ItemStack.EMPTY);
        contents.copyInto(nestedStacks);
        int level = 0;
        for (ItemStack nestedStack : nestedStacks) {
            boolean matches = !nestedStack.isEmpty()
                && itemId.equals(itemId(nestedStack))
                && (exactVariant
                    ? variantSignature.equals(stackVariantSignature(nestedStack))
                    : variantFamilySignature.equals(stackVariantFamilySignature(nestedStack)));
            if (matches) {
                level = Math.max(level, stackVariantLevel(nestedStack, variantFamilySignature));
            }
        }
        return level;
    }

    /**
     * Applies the same enchanted-book gate as the outer check to each nested stack and keeps the
     * best level.
     */
    private static int shulkerEnchantedBookQueryLevel(ItemStack stack, String normalizedQuery) {
        if (!(stack.getItem() instanceof net.minecraft.world.item.BlockItem blockItem)
            || !(blockItem.getBlock() instanceof net.minecraft.world.level.block.ShulkerBoxBlock)) {
            return 0;
        }

        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        if (contents == null) {
            return 0;
        }

        int level = 0;
        NonNullList<ItemStack> nestedStacks = NonNullList.withSize(27, ItemStack.EMPTY);
        contents.copyInto(nestedStacks);
        for (ItemStack nestedStack : nestedStacks) {
            if (
                !nestedStack.isEmpty()
                    && ENCHANTED_BOOK_ITEM_ID.equals(itemId(nestedStack))
                    && stackSearchText(nestedStack, true).contains(normalizedQuery)
            ) {
                level = Math.max(level, enchantedBookQueryLevel(nestedStack, normalizedQuery));
            }
        }
        return level;
    }

    /**
     * Turns an exact signature into its family. For example,
     * "minecraft:sharpness:5,minecraft:unbreaking:3" becomes
     * "minecraft:sharpness,minecraft:unbreaking".
     */
    static String variantFamilySignature(String variantSignature) {
        String normalized = normalize(variantSignature);
        if (normalized.isBlank()) {
            return "";
        }

        SearchTextBuilder builder = new SearchTextBuilder(",");
        for (String part : normalized.split(",")) {
            String trimmed = normalize(part);
            // Drop a trailing numeric ":level" suffix so only the enchantment id remains.
            int levelSeparator = trimmed.lastIndexOf(':');
            // The separator must not be the first character and must have text after it, so a part
            // such as "minecraft:" is kept whole.
            if (levelSeparator > 0 && levelSeparator + 1 < trimmed.length()) {
                try {
                    // parseInt serves only as a test: for "minecraft:sharpness" the text after the
                    // last colon is "sharpness", the parse fails, and the part stays unchanged.
                    // Hex potion parts have no colon and also stay.
                    Integer.parseInt(trimmed.substring(levelSeparator + 1));
                    trimmed = trimmed.substring(0, levelSeparator);
                } catch (NumberFormatException ignored) {
                }
            }
            builder.append(trimmed);
        }
        // Sorting again makes equal sets of ids give equal strings, whatever order the input parts
        // came in.
        return builder.sortedText();
    }

    /**
     * The set drops repeated ids and blank parts, so stackVariantLevel looks up each enchantment
     * once.
     */
    private static Set<String> variantFamilyParts(String variantFamilySignature) {
        Set<String> parts = new LinkedHashSet<>();
        String normalized = normalize(variantFamilySignature);
        if (normalized.isBlank()) {
            return parts;
        }
        for (String part : normalized.split(",")) {
            String trimmed = normalize(part);
            if (!trimmed.isBlank()) {
                parts.add(trimmed);
            }
        }
        return parts;
    }

    /**
     * Returns the text after the first colon. With no colon, or nothing after it, the whole
     * normalized id is returned, e.g. "minecraft:" stays "minecraft:".
     */
    private static String itemPath(String itemId) {
        String normalized = normalize(itemId);
        int colon = normalized.indexOf(':');
        return colon >= 0 && colon + 1 < normalized.length() ? normalized.substring(colon + 1) : normalized;
    }

    /**
     * Only levels 1 to 5 get roman numerals; other levels fall back to decimal, which the builder
     * then drops as a repeat of the numeric part.
     */
    private static String romanLevel(int level) {
        return switch (level) {
            case 1 -> "i";
            case 2 -> "ii";
            case 3 -> "iii";
            case 4 -> "iv";
            case 5 -> "v";
            default -> Integer.toString(level);
        };
    }

    /**
     * Collects normalized, non-blank parts and joins them, either in insertion order for search
     * text or sorted for signatures.
     */
    private static final class SearchTextBuilder {
        /**
         * Insertion order is kept and duplicates are dropped. Joining with the delimiter also lets
         * a query match across two adjacent parts.
         */
        private final Set<String> parts = new LinkedHashSet<>();
        private final String delimiter;

        SearchTextBuilder() {
            this(" ");
        }

        SearchTextBuilder(String delimiter) {
            this.delimiter = delimiter;
        }

        /**
         * Null and blank values are ignored, so callers can append optional fields without
         * checking them.
         */
        void append(String value) {
            String normalized = StorageSearchText.normalize(value);
            if (!normalized.isBlank()) {
                parts.add(normalized);
            }
        }

        String text() {
            return String.join(delimiter, parts);
        }

        /**
         * Sorts in natural string order so a signature does not depend on enchantment iteration
         * order; an empty builder gives "".
         */
        String sortedText() {
            return parts.stream()
                .sorted()
                .reduce((left, right) -> left + delimiter + right)
                .orElse("");
        }
    }
}
