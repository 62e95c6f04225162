// Stand-in (stubs/) for the Fabric API's LevelRenderContext: passed to level render listeners; the project reads nothing from it.
package net.fabricmc.fabric.api.client.rendering.v1.level;

public interface LevelRenderContext {
}
