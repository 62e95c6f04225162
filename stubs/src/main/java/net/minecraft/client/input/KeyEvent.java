// Stand-in (stubs/) for the game's key event: the project's key code (41 escape, 40 enter, 42 backspace).
package net.minecraft.client.input;

/**
 * The game's KeyEvent also holds a scancode and modifiers and uses GLFW key codes; this one holds
 * only the key.
 */
public record KeyEvent(int key) {
}
