/*
 * Defines the selectable color palettes of the storage GUI. Each theme carries a lower-case id
 * used for lookup, a display label, and packed ARGB ints for panels, borders, selection, text,
 * muted text, accent, warning, cells, scrollbar track and icon cutout. fromId maps a stored id
 * back to a theme with OCEAN as the fallback, and next cycles through the themes in declaration
 * order.
 */
package dev.nick.invsearch.storage;

import java.util.Locale;

enum StorageGuiTheme {
    /**
     * Arguments are positional and must follow the constructor's parameter order. Each int is a
     * 0xAARRGGBB color, so the leading byte is alpha; in this theme the panel and cell values have
     * alpha below FF.
     */
    OCEAN(
            "ocean",
            "Ocean",
            0xE6101820,
            0xEE182A36,
            0xFF3A5A66,
            0xFF263B44,
            0xFF345963,
            0xFFEAF6F8,
            0xFF9FB5BE,
            0xFF6FD7DF,
            0xFFFFD166,
            0xCC0C151C,
            0x66142330,
            0xFF1F252A
    ),
    CLASSIC(
            "classic",
            "Classic",
            0xE617191A,
            0xEE292D2A,
            0xFF59615B,
            0xFF343A36,
            0xFF35533B,
            0xFFF1F3F0,
            0xFFB0B8B1,
            0xFF76C26B,
            0xFFE8C45A,
            0xCC101211,
            0x66292D2A,
            0xFF1B1E1B
    ),
    PASTEL_PINK(
            "pastel_pink",
            "Pastel Pink",
            0xE619171C,
            0xEE302A33,
            0xFFB88FA7,
            0xFF5F4A58,
            0xFF57404D,
            0xFFFFF4FA,
            0xFFD8BCCB,
            0xFFFFB7D5,
            0xFFAEDFF7,
            0xCC131116,
            0x665F4A58,
            0xFF211B22
    ),
    HIGH_CONTRAST(
            "high_contrast",
            "High Contrast",
            0xF0000000,
            0xFF202020,
            0xFFFFFFFF,
            0xFF707070,
            0xFF184552,
            0xFFFFFFFF,
            0xFFCECECE,
            0xFF3DE8FF,
            0xFFFFF05A,
            0xE6000000,
            0x66707070,
            0xFF000000
    );

    /**
     * Matched in fromId against a trimmed, lower-cased input, so ids must stay lower-case to be
     * found.
     */
    final String id;
    final String label;
    final int panel;
    final int panelSoft;
    final int line;
    final int lineSoft;
    final int selected;
    final int text;
    final int muted;
    final int accent;
    final int warning;
    final int cell;
    final int scrollbarTrack;
    final int iconCutout;

    StorageGuiTheme(
            String id,
            String label,
            int panel,
            int panelSoft,
            int line,
            int lineSoft,
            int selected,
            int text,
            int muted,
            int accent,
            int warning,
            int cell,
            int scrollbarTrack,
            int iconCutout
    ) {
        this.id = id;
        this.label = label;
        this.panel = panel;
        this.panelSoft = panelSoft;
        this.line = line;
        this.lineSoft = lineSoft;
        this.selected = selected;
        this.text = text;
        this.muted = muted;
        this.accent = accent;
        this.warning = warning;
        this.cell = cell;
        this.scrollbarTrack = scrollbarTrack;
        this.iconCutout = iconCutout;
    }

    /**
     * Null, blank and unknown ids all fall back to OCEAN. Trimming and lower-casing make " Classic
     * " select CLASSIC.
     */
    static StorageGuiTheme fromId(String id) {
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        for (StorageGuiTheme theme : values()) {
            if (theme.id.equals(normalized)) {
                return theme;
            }
        }
        return OCEAN;
    }

    /**
     * Wraps around at the end: HIGH_CONTRAST has ordinal 3, and (3 + 1) % 4 gives 0, which is
     * OCEAN. Reordering the constants changes the cycle.
     */
    StorageGuiTheme next() {
        StorageGuiTheme[] themes = values();
        return themes[(ordinal() + 1) % themes.length];
    }
}
