package dev.nick.invsearch.storage.mixin;

import dev.nick.invsearch.storage.LegacyGuiGraphics;
import dev.nick.invsearch.storage.StorageItemSlotHighlighter;

import net.minecraft.class_4587;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_465.class)
abstract class StorageContainerScreenMixin {
    /**
     * TAIL runs after the screen's own render, so highlights draw over the slots.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void invsearch$renderSlotHighlights(class_4587 matrices, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class does not extend class_465.
        StorageItemSlotHighlighter.renderHighlights((class_465<?>) (Object) this, new LegacyGuiGraphics(matrices));
    }
}
