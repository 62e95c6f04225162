// Stand-in (stubs/) for the game's MobEffect: a display name and a colour.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public class MobEffect {
    private final Component displayName;
    private final int color;

    /** Stand-in: effects are made by BuiltInRegistries.MOB_EFFECT for their id. */
    public MobEffect(Component displayName, int color) {
        this.displayName = displayName;
        this.color = color;
    }

    public Component getDisplayName() {
        // The game builds a translatable name here; this returns the stored one.
        return displayName;
    }

    /** 0xRRGGBB. */
    public int getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "MobEffect[" + displayName.getString() + "]";
    }
}
