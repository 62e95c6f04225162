// Stand-in (stubs/) for the game's CommandSourceStack: the source of a client command; feedback goes to chat.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored in this stub; the game's method can also pass the message
        // on to operators.
        Minecraft.getInstance().gui.getChat().addMessage(message.get());
    }
}
