// Stand-in (stubs/) for the game's chat box: prints each line as "[chat] text" plus " <url>" for each link whose address the text does not show.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    public void addMessage(Component message) {
        StringBuilder line = new StringBuilder("[chat] ").append(message.getString());
        appendUrls(message, line);
        System.out.println(line);
    }

    private static void appendUrls(Component component, StringBuilder line) {
        if (component.getStyle().getClickEvent() instanceof ClickEvent.OpenUrl url && line.indexOf(url.uri().toString()) < 0) {
            line.append(' ').append(url.uri());
        }
        for (Component sibling : component.getSiblings()) appendUrls(sibling, line);
    }
}
