// Stand-in (stubs/) for the Fabric loader's ModMetadata: only the members this project calls.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    Version getVersion();
}
