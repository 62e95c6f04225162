/*
 * Registers the stock keeper indexer only when the create mod is loaded, and the materials button
 * only when StorageIndexerMod.strutrAapeInstalled() also returns true.
 */
package dev.nick.invsearch.storage;

import net.neoforged.fml.ModList;

final class CreateStockKeeperIntegration {
    private CreateStockKeeperIntegration() {}

    static void register() {
        if (ModList.get().isLoaded("create")) {
            CreateStockKeeperIndexer.register();
            if (StorageIndexerMod.strutrAapeInstalled()) {
                CreateStockKeeperMaterials.register();
            }
        }
    }
}
