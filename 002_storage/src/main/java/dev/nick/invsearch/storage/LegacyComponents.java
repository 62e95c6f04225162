/*
 * Adapts a data-component style API onto item NBT: typed keys choose how an ItemStack's tag is
 * read, and small wrapper types expose container contents, enchantment lists and potion data.
 * DataComponents.get dispatches on key identity to build an ItemContainerContents,
 * ItemEnchantments or PotionContents from a stack, and returns null when nothing applies. set
 * writes a PotionContents back onto a stack. PotionContents can also be built directly, and it
 * merges its base potion's effects with custom ones to produce effect lists and colours.
 */
package dev.nick.invsearch.storage;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.TippedArrowItem;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Small compatibility layer. Data-component style helpers are mapped onto
 * equivalent NBT-backed types.
 */
public final class LegacyComponents {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private LegacyComponents() {
    }

    /**
     * Hashes the item's f_257033_ registry value together with the stack's tag, which may be null.
     * The count is not included, so stacks of the same item with equal tags hash alike.
     */
    public static int hashItemAndComponents(ItemStack stack) {
        return Objects.hash(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()), stack.m_41783_());
    }

    public static final class DataComponents {
        /**
         * get compares keys by reference, so only the four constants below select a branch, and a
         * new Key with an equal name returns null. For the enchantment keys, the name is also the
         * tag list that is read.
         */
        public record Key<T>(String name) {
        }

        public static final Key<ItemContainerContents> CONTAINER = new Key<>("container");
        public static final Key<ItemEnchantments> ENCHANTMENTS = new Key<>("Enchantments");
        public static final Key<ItemEnchantments> STORED_ENCHANTMENTS = new Key<>("StoredEnchantments");
        public static final Key<PotionContents> POTION_CONTENTS = new Key<>("potion");

        public static <T> T get(ItemStack stack, Key<T> key) {
            if (stack == null || stack.m_41619_()) {
                return null;
            }
            if (key == CONTAINER) {
                // The tag comes from a static BlockItem helper. The wrapper is built only when
                // that tag holds an Items list.
                CompoundTag tag = BlockItem.m_186336_(stack);
                // 9 = list tag
                return (T) (tag != null && tag.m_128425_("Items", 9) ? new ItemContainerContents(tag) : null);
            }
            if (key == ENCHANTMENTS || key == STORED_ENCHANTMENTS) {
                // Both enchantment keys share this branch, and key.name() picks the list. A stack
                // with no tag yields null rather than an empty ItemEnchantments.
                CompoundTag tag = stack.m_41783_();
                // 10 = compound tag
                return (T) (tag == null ? null : new ItemEnchantments(tag.m_128437_(key.name(), 10)));
            }
            // Only potion and tipped arrow items get PotionContents. Other items, and any other
            // key, fall through to null.
            if (key == POTION_CONTENTS && (stack.m_41720_() instanceof PotionItem || stack.m_41720_() instanceof TippedArrowItem)) {
                return (T) new PotionContents(stack);
            }
            return null;
        }

        public static void set(ItemStack stack, Key<PotionContents> key, PotionContents contents) {
            // Steps run in order: base potion, then the optional CustomPotionColor int, then
            // custom effects. An absent potion or colour leaves that part of the stack untouched.
            contents.potion().ifPresent(potion -> PotionUtils.m_43549_(stack, potion.m_203334_()));
            contents.customColor.ifPresent(color -> stack.m_41784_().m_128405_("CustomPotionColor", color));
            PotionUtils.m_43552_(stack, contents.customEffects);
        }
    }

    public static final class ItemContainerContents {
        private final CompoundTag tag;

        ItemContainerContents(CompoundTag tag) {
            // Keeps the given tag reference.
            this.tag = tag;
        }

        public void copyInto(NonNullList<ItemStack> target) {
            // Fills the caller's list from the held tag, so the caller decides the target's size.
            ContainerHelper.m_18980_(this.tag, target);
        }
    }

    public static final class ItemEnchantments {
        /**
         * Maps each resolved enchantment holder to its level. A repeated id keeps the last level
         * read.
         */
        private final Object2IntMap<Holder<Enchantment>> values = new Object2IntOpenHashMap<>();

        ItemEnchantments(ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                // Entries whose id parses to null are skipped, and ids missing from the registry
                // are dropped by ifPresent.
                ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
                if (id != null) {
                    BuiltInRegistries.f_256876_.m_203636_(ResourceKey.m_135785_(Registries.f_256762_, id))
                            .ifPresent(holder -> this.values.put(holder, entry.m_128451_("lvl")));
                }
            }
        }

        public boolean isEmpty() {
            return this.values.isEmpty();
        }

        public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
            // Exposes the map's own entry view, which is not modified after construction.
            return this.values.object2IntEntrySet();
        }
    }

    public static final class PotionContents {
        private final Optional<Holder<Potion>> potion;
        /**
         * When present, customColor overrides the colour derived from effects.
         */
        private final Optional<Integer> customColor;
        private final List<MobEffectInstance> customEffects;

        public PotionContents(Holder<Potion> potion) {
            this(Optional.of(potion), Optional.empty(), List.of());
        }

        public PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
            this.potion = potion;
            this.customColor = customColor;
            // List.copyOf gives an unmodifiable list and throws on a null list or a null element.
            this.customEffects = List.copyOf(customEffects);
        }

        PotionContents(ItemStack stack) {
            Potion value = PotionUtils.m_43579_(stack);
            // The f_43598_ potion counts as no potion. Any other potion is looked up again by its
            // registry id to get a holder, and an id that is not found gives empty.
            this.potion = value == Potions.f_43598_ ? Optional.empty()
                    : BuiltInRegistries.f_256980_.m_203636_(ResourceKey.m_135785_(Registries.f_256973_, BuiltInRegistries.f_256980_.m_7981_(value)))
                            .map(holder -> (Holder<Potion>) holder);
            // 99 = any numeric tag
            this.customColor = stack.m_41782_() && stack.m_41783_().m_128425_("CustomPotionColor", 99)
                    ? Optional.of(stack.m_41783_().m_128451_("CustomPotionColor"))
                    : Optional.empty();
            // The stored list is independent of the list PotionUtils returns.
            this.customEffects = List.copyOf(PotionUtils.m_43571_(stack));
        }

        public Optional<Holder<Potion>> potion() {
            return this.potion;
        }

        public List<MobEffectInstance> getAllEffects() {
            // Base potion effects come first, then custom ones, in a new mutable list on each
            // call.
            ArrayList<MobEffectInstance> effects = new ArrayList<>();
            this.potion.ifPresent(value -> effects.addAll(value.m_203334_().m_43488_()));
            effects.addAll(this.customEffects);
            return effects;
        }

        public int getColor() {
            // An explicit colour wins. For example, a customColor of 0xFF0000 is returned whatever
            // the effects are; only when it is absent is a colour computed from getAllEffects().
            return this.customColor.orElseGet(() -> PotionUtils.m_43564_(this.getAllEffects()));
        }

        public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
            // Returns the stack that PotionUtils hands back after setting the potion on a fresh
            // stack of the item.
            return PotionUtils.m_43549_(new ItemStack(item), potion.m_203334_());
        }
    }
}
