// Stand-in (stubs/) for the game's EnumProperty: a property whose values are enum constants.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    protected EnumProperty(String name, Class<T> valueClass) {
        super(name, valueClass);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> valueClass) {
        return new EnumProperty<>(name, valueClass);
    }

    @Override
    public String getName(T value) {
        // Uses the lower-cased constant name, not the game's serialized name.
        return value.name().toLowerCase(Locale.ROOT);
    }
}
