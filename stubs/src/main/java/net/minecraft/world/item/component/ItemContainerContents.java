// Stand-in (stubs/) for the game's ItemContainerContents component (stacks inside a shulker box and the like).
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    /** [{"slot": n, "item": stack}]; parsing also takes [{"slot": n, "id": ..., "count": ...}] and slot-less entries in order. */
    public static final Codec<ItemContainerContents> CODEC = Codec.of(ItemContainerContents::encode, ItemContainerContents::decode);
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /** Slot i holds items.get(i); trailing empty slots are dropped. */
    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int last = stacks.size() - 1;
        while (last >= 0 && stacks.get(last).isEmpty()) {
            last--;
        }
        List<ItemStack> copies = new ArrayList<>();
        for (int i = 0; i <= last; i++) {
            copies.add(stacks.get(i).copy());
        }
        return copies.isEmpty() ? EMPTY : new ItemContainerContents(List.copyOf(copies));
    }

    /** Fills the list from slot 0; slots past the contents become empty. */
    public void copyInto(NonNullList<ItemStack> list) {
        for (int i = 0; i < list.size(); i++) {
            list.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
        }
    }

    private static JsonElement encode(ItemContainerContents contents) {
        JsonArray array = new JsonArray();
        for (int slot = 0; slot < contents.items.size(); slot++) {
            if (!contents.items.get(slot).isEmpty()) {
                JsonObject row = new JsonObject();
                row.addProperty("slot", slot);
                row.add("item", ItemStack.CODEC.toJson(contents.items.get(slot)));
                array.add(row);
            }
        }
        return array;
    }

    private static ItemContainerContents decode(JsonElement json) {
        List<ItemStack> stacks = new ArrayList<>();
        int next = 0;
        for (JsonElement element : json.getAsJsonArray()) {
            JsonObject row = element.getAsJsonObject();
            int slot = row.has("slot") ? row.get("slot").getAsInt() : next;
            ItemStack stack = ItemStack.CODEC.fromJson(row.has("item") ? row.get("item") : row);
            // Slots above 255 are accepted here, and the list is padded with empty stacks up to
            // that slot, while the game's codec rejects them.
            while (stacks.size() <= slot) {
                stacks.add(ItemStack.EMPTY);
            }
            stacks.set(slot, stack);
            next = slot + 1;
        }
        return fromItems(stacks);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ItemContainerContents contents) || contents.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!ItemStack.matches(items.get(i), contents.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (ItemStack stack : items) {
            hash = 31 * hash + ItemStack.hashItemAndComponents(stack) * 31 + stack.getCount();
        }
        return hash;
    }

    @Override
    public String toString() {
        return "ItemContainerContents" + items;
    }
}
