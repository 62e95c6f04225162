// Launcher-side (stubs/) view of a mod loader: loads one mod part and fires that loader's events where the game would.
package standin;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Call order: start once (Minecraft.getInstance() exists, the world is joined), then per tick: the launcher's
 * actions, Minecraft.runTasks(), tick(), renderLevel(); renderScreen after each screen frame the launcher renders;
 * useBlock before a block's container opens; runCommand per typed command; stopping once on quit (then the JVM exits,
 * running shutdown hooks). Screen-init events hook themselves into Minecraft.afterScreenInit during start.
 */
public interface LoaderBridge {
    /** Loads the mod part (entrypoints / @Mod class) and runs its registration events. mods: loaded mod id -> version. */
    void start(Path configDir, Map<String, String> mods);

    /** End of a client tick. */
    void tick();

    /** The player right-clicks the block of hit with the main hand; fired before the launcher opens its container. */
    void useBlock(BlockHitResult hit);

    /** One level frame (gizmos are collected by the game stand-in). */
    void renderLevel();

    /** After screen.render(graphics, mouseX, mouseY, partialTick) ran, which draws through extractRenderState (slot highlight hooks of container screens). */
    void renderScreen(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    /** A client command line without the leading '/'. Returns false when no command of the mod part matched; errors are printed to chat. */
    boolean runCommand(String command);

    /** Quit: the loader's client-stopping path (the JVM exit that follows runs the shutdown hooks). */
    void stopping();
}
