package dev.nick.invsearch.storage.mixin;

import dev.nick.invsearch.storage.StorageItemSlotHighlighter;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
abstract class StorageContainerScreenMixin {
    /**
     * TAIL runs after the screen's own extractRenderState, so highlights draw over the slots.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void invsearch$renderSlotHighlights(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class does not extend AbstractContainerScreen.
        StorageItemSlotHighlighter.renderHighlights((AbstractContainerScreen<?>) (Object) this, graphics);
    }
}
