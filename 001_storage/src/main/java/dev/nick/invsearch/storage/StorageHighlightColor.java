package dev.nick.invsearch.storage;

enum StorageHighlightColor {
    CONTAINER("container", "Container outline", 0xFFFFFFFF),
    ITEM("item", "Item slots", 0xFFFFC38A),
    BOOK_LEVEL_ONE("book_level_1", "Book level I", 0xFF20F060),
    BOOK_LEVEL_TWO("book_level_2", "Book level II", 0xFF5B9DFF),
    BOOK_LEVEL_THREE("book_level_3", "Book level III", 0xFFB35CFF),
    BOOK_LEVEL_FOUR("book_level_4", "Book level IV", 0xFFFF9A2E),
    BOOK_LEVEL_FIVE("book_level_5", "Book level V", 0xFFFF38D4);

    final String id;
    final String label;
    final int defaultColor;

    StorageHighlightColor(String id, String label, int defaultColor) {
        this.id = id;
        this.label = label;
        this.defaultColor = defaultColor;
    }

    /**
     * Clamps the level into 1..5 first, so 0 or a negative level gives level I, and 7 gives level
     * V.
     */
    static StorageHighlightColor forBookLevel(int level) {
        return switch (Math.max(1, Math.min(level, 5))) {
            case 1 -> BOOK_LEVEL_ONE;
            case 2 -> BOOK_LEVEL_TWO;
            case 3 -> BOOK_LEVEL_THREE;
            case 4 -> BOOK_LEVEL_FOUR;
            default -> BOOK_LEVEL_FIVE;
        };
    }
}
