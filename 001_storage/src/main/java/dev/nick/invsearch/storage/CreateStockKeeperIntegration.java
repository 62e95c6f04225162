/*
 * Registers the Stock Keeper indexer only when the create mod is loaded and its major version is
 * at least 6.
 */
package dev.nick.invsearch.storage;

import net.fabricmc.loader.api.FabricLoader;

final class CreateStockKeeperIntegration {
	private CreateStockKeeperIntegration() {
	}

	static void register() {
		FabricLoader loader = FabricLoader.getInstance();
		if (!loader.isModLoaded("create"))
			return;
		String version = loader.getModContainer("create").orElseThrow()
				.getMetadata().getVersion().getFriendlyString();
		// For "6.0.4" the dot is at 1, so the major version is 6 and the indexer registers. A
		// missing or leading dot, or a non-numeric major, registers nothing.
		int separator = version.indexOf('.');
		if (separator <= 0)
			return;
		try {
			if (Integer.parseInt(version.substring(0, separator)) >= 6)
				CreateStockKeeperIndexer.register();
		} catch (NumberFormatException ignored) {
		}
	}
}
