/*
 * Wraps the client calls the mod needs, which are reading and replacing the open screen and adding
 * a local chat line, so screens and chat are reached in one way from either loader.
 */
package dev.nick.invsearch.storage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The open screen, screen changes and client-side chat lines, in one place for both loaders.
 */
final class ClientUi {
    private ClientUi() {
    }

    /**
     * The open screen, or null when none is open.
     */
    static Screen screen(Minecraft minecraft) {
        return minecraft.screen;
    }

    /**
     * Opens the screen; null closes the open one.
     */
    static void setScreen(Minecraft minecraft, Screen screen) {
        minecraft.setScreen(screen);
    }

    /**
     * Adds the message to the chat; without a client or player it is dropped.
     */
    static void sendSystemMessage(Minecraft minecraft, Component message) {
        // With no local player, as on the title screen, there is no chat to add to, so the message
        // is simply dropped.
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        minecraft.gui.getChat().addMessage(message);
    }
}
