// Stand-in (stubs/) for the Fabric loader's ClientModInitializer ("client" entrypoint).
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
