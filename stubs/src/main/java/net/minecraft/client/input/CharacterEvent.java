// Stand-in (stubs/) for the game's typed-character event.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
