// Stand-in (stubs/) for the Fabric loader's ModInitializer ("main" entrypoint).
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
