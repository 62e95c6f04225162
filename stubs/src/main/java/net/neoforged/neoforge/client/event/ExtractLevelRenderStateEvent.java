// Stand-in (stubs/) for the loader's level render-state extraction event (once per frame); the project reads no member.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class ExtractLevelRenderStateEvent extends Event {
    public ExtractLevelRenderStateEvent() {
    }
}
