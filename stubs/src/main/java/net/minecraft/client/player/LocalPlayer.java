// Stand-in (stubs/) for the game's LocalPlayer: the client's own player, with its recipe book.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final Minecraft minecraft;
    private final ClientRecipeBook recipeBook = new ClientRecipeBook();

    /** Stand-in: the launcher makes the player and hands it to Minecraft.joinWorld. */
    public LocalPlayer(Minecraft minecraft, UUID uuid, String name) {
        super(uuid, name);
        this.minecraft = minecraft;
    }

    public ClientRecipeBook getRecipeBook() {
        return recipeBook;
    }

    /** Closes the container and the screen showing it. */
    @Override
    public void closeContainer() {
        // No close packet is sent here, unlike the game's LocalPlayer; only the local menu and
        // screen close.
        super.closeContainer();
        if (minecraft.screen != null) {
            minecraft.setScreen(null);
        }
    }
}
