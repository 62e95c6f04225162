// Stand-in (stubs/) for the Fabric loader's FabricLoader: only the members this project calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    Path getConfigDir();

    boolean isModLoaded(String modId);

    Optional<ModContainer> getModContainer(String modId);
}
