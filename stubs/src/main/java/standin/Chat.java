// Launcher helper (stubs/): chat lines of the launcher and of command errors, through the game's chat (which prints them).
package standin;

import com.mojang.brigadier.CommandDispatcher;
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

    /** Runs a client command as the game would, with its errors in chat; false when no command has that name. */
    public static <S> boolean runCommand(CommandDispatcher<S> dispatcher, String command, S source) {
        if (dispatcher.getRoot().getChild(command.split(" ", 2)[0]) == null) {
            return false;
        }
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException error) {
            error(error);
        } catch (RuntimeException error) {
            error.printStackTrace(System.err);
            addError("An unexpected error occurred trying to execute that command");
        }
        return true;
    }
}
