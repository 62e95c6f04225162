// Launcher helper (stubs/): chat lines of the launcher and of command errors, through the game's chat (which prints them).
package standin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class Chat {
    private Chat() {
    }

    public static void add(Component message) {
        Minecraft.getInstance().gui.getChat().addMessage(message);
    }

    public static void addError(String message) {
        add(Component.literal(message).withStyle(ChatFormatting.RED));
    }

    /** A command error as the chat shows it: the message, then the input up to the error. */
    public static void error(CommandSyntaxException error) {
        addError(error.getRawMessage());
        if (error.getContext() != null) {
            addError(error.getContext());
        }
    }
}
