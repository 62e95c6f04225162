// Stand-in (stubs/) for the game's Options: only the GUI scale is read (2: a 1280 x 720 window gives 640 x 360).
package net.minecraft.client;

public class Options {
    /**
     * The scale is fixed at 2, unlike the game, whose default of 0 picks the largest scale that
     * fits the window.
     */
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(2);

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }
}
