// Stand-in (stubs/) for the Fabric loader's ModContainer: only the members this project calls.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();
}
