// Stand-in (stubs/) for the game's Direction: only the members this project calls.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** Turns clockwise seen from above (north, east, south, west); up and down stay. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            // Up and down come back unchanged here, while the game's method throws
            // IllegalStateException for them.
            default -> this;
        };
    }

    public Direction getCounterClockWise() {
        // For up or down this gives the opposite direction (UP gives DOWN), where the game's
        // method throws.
        return getClockWise().getOpposite();
    }

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Null for an unknown name. */
    public static Direction byName(String name) {
        for (Direction direction : values()) {
            if (direction.getName().equals(name)) {
                return direction;
            }
        }
        return null;
    }
}
