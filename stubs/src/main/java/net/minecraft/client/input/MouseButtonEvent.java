// Stand-in (stubs/) for the game's mouse button event: position and the project's button number (1 left, 3 right).
package net.minecraft.client.input;

/**
 * The game's event gives GLFW button numbers (0 left, 1 right) and modifiers; this one holds only
 * the button.
 */
public record MouseButtonEvent(double x, double y, int button) {
}
