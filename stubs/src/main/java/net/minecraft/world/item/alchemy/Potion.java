// Stand-in (stubs/) for the game's Potion: a base name and its effects.
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

public class Potion {
    private final String name;
    private final List<MobEffectInstance> effects;

    /** Stand-in: potions are made by BuiltInRegistries.POTION for their id. */
    public Potion(String name, MobEffectInstance... effects) {
        this.name = name;
        this.effects = List.of(effects);
    }

    /** The base name, e.g. "swiftness" for long_swiftness. */
    public String name() {
        return name;
    }

    public List<MobEffectInstance> getEffects() {
        return effects;
    }

    @Override
    public String toString() {
        return "Potion[" + name + "]";
    }
}
