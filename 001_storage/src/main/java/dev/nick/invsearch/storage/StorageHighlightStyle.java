/*
 * Two highlight styles, each with a stored id and a display label. fromId ignores case and
 * surrounding whitespace, and returns DEFAULT for null or unknown ids.
 */
package dev.nick.invsearch.storage;

import java.util.Locale;

enum StorageHighlightStyle {
    DEFAULT("default", "Default"),
    CUSTOM("custom", "Custom");

    final String id;
    final String label;

    StorageHighlightStyle(String id, String label) {
        this.id = id;
        this.label = label;
    }

    static StorageHighlightStyle fromId(String id) {
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        for (StorageHighlightStyle style : values()) {
            if (style.id.equals(normalized)) {
                return style;
            }
        }
        return DEFAULT;
    }
}
