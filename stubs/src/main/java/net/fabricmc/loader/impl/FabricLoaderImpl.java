// Stand-in (stubs/) for the Fabric loader itself: config dir and loaded mods (id -> version) as the launcher sets them.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private Path configDir = Path.of("config");
    private final Map<String, String> mods = new LinkedHashMap<>();

    private FabricLoaderImpl() {
    }

    /** Launcher: sets the config dir and the loaded mods. */
    public void setup(Path configDir, Map<String, String> mods) {
        this.configDir = configDir;
        this.mods.clear();
        this.mods.putAll(mods);
    }

    @Override
    public Path getConfigDir() {
        return configDir;
    }

    @Override
    public boolean isModLoaded(String modId) {
        return mods.containsKey(modId);
    }

    @Override
    public Optional<ModContainer> getModContainer(String modId) {
        String version = mods.get(modId);
        if (version == null) {
            return Optional.empty();
        }
        Version modVersion = () -> version;
        ModMetadata metadata = () -> modVersion;
        return Optional.of(() -> metadata);
    }
}
