// Stand-in (stubs/) for the loader's key-mapping registration event (mod bus): only the members this project calls.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping.Category> categories;
    private final List<KeyMapping> keyMappings;

    // Stand-in: the lists are the game's own; register adds to them.
    public RegisterKeyMappingsEvent(List<KeyMapping.Category> categories, List<KeyMapping> keyMappings) {
        this.categories = categories;
        this.keyMappings = keyMappings;
    }

    public void registerCategory(KeyMapping.Category category) {
        if (!categories.contains(category)) {
            categories.add(category);
        }
    }

    public void register(KeyMapping key) {
        if (!keyMappings.contains(key)) {
            keyMappings.add(key);
        }
    }
}
