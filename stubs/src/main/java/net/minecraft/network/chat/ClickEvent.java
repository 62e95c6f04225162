// Stand-in (stubs/) for the game's ClickEvent of chat text: only the members this project calls.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {
    }
}
