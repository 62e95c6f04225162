// Stand-in (stubs/) for the game's ResultSlot: shows what the menu would make; taking it uses up the inputs.
package net.minecraft.world.inventory;

import java.util.function.Supplier;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {
    private final Supplier<ItemStack> result;
    private final Runnable consume;

    /** result computes the output from the inputs; consume uses up one craft's inputs. */
    public ResultSlot(Supplier<ItemStack> result, Runnable consume, int x, int y) {
        super(new SimpleContainer(1), 0, x, y);
        this.result = result;
        this.consume = consume;
    }

    @Override
    public ItemStack getItem() {
        return result.get();
    }

    /**
     * Setting does nothing here, unlike the game's ResultSlot, whose result container keeps what
     * is set.
     */
    @Override
    public void set(ItemStack stack) {
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        consume.run();
    }
}
