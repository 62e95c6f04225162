// Stand-in (stubs/) for the game's chat box: keeps each line and prints it as "[chat] text" plus " <url>" for each link whose address the text does not show.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
        StringBuilder line = new StringBuilder("[chat] ").append(message.getString());
        appendUrls(message, line);
        System.out.println(line);
    }

    /** Stand-in: every line received, oldest first. */
    public List<Component> getMessages() {
        return List.copyOf(messages);
    }

    private static void appendUrls(Component component, StringBuilder line) {
        if (component.getStyle().getClickEvent() instanceof ClickEvent.OpenUrl url && line.indexOf(url.uri().toString()) < 0) {
            line.append(' ').append(url.uri());
        }
        for (Component sibling : component.getSiblings()) appendUrls(sibling, line);
    }
}
