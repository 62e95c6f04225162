// Stand-in (stubs/) for the loader's FMLPaths: only the members this project calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private Path path = Path.of("config");

    public Path get() {
        return path;
    }

    // Stand-in: the loader bridge points the path at the launcher's directory.
    public void set(Path path) {
        this.path = path;
    }
}
