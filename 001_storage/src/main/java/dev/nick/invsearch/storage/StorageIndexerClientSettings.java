/*
 * Holds one process-wide on/off flag for indexed chest messages that starts off. It is volatile so
 * other threads read the latest write, and both setters return the resulting value.
 */
package dev.nick.invsearch.storage;

final class StorageIndexerClientSettings {
    private static volatile boolean indexedMessagesEnabled;

    private StorageIndexerClientSettings() {
    }

    static boolean indexedMessagesEnabled() {
        return indexedMessagesEnabled;
    }

    static boolean setIndexedMessagesEnabled(boolean enabled) {
        indexedMessagesEnabled = enabled;
        return indexedMessagesEnabled;
    }

    static boolean toggleIndexedMessagesEnabled() {
        indexedMessagesEnabled = !indexedMessagesEnabled;
        return indexedMessagesEnabled;
    }
}
