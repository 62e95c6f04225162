// Stand-in (stubs/) for the game's CommandBuildContext: passed to command registration, never read here.
package net.minecraft.commands;

public interface CommandBuildContext {
}
