// Stand-in (stubs/) for the Fabric API's FabricClientCommandSource: only the members this project calls.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public interface FabricClientCommandSource {
    void sendFeedback(Component message);

    Minecraft getClient();
}
