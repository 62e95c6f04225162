// Stand-in (stubs/) for the game's block-state Property: a named value kind.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    /** The value as written in a block state string. */
    public abstract String getName(T value);

    @Override
    public String toString() {
        return name;
    }
}
