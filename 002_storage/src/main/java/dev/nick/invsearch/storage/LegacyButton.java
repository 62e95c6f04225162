/*
 * Builds a Button subclass through a small builder and adds coordinate accessors and an optional
 * text tooltip. Callers get a Builder from builder(), may set bounds, then call build(); a tooltip
 * set later through setTooltip is drawn only when m_7428_ runs.
 */
package dev.nick.invsearch.storage;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class LegacyButton extends Button {
    /**
     * Null until setTooltip is called, and while null m_7428_ draws nothing.
     */
    private Tooltip tooltip;

    private LegacyButton(int x, int y, int width, int height, Component text, OnPress action) {
        super(x, y, width, height, text, action);
    }

    public static Builder builder(Component text, OnPress action) {
        return new Builder(text, action);
    }

    /**
     * These accessors read and write the inherited fields f_93620_ and f_93621_ directly.
     */
    public int getX() {
        return this.f_93620_;
    }

    public int getY() {
        return this.f_93621_;
    }

    public void setX(int x) {
        this.f_93620_ = x;
    }

    public void setY(int y) {
        this.f_93621_ = y;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    // Draws the tooltip text through the currently open screen, if any.
    @Override
    public void m_7428_(PoseStack poseStack, int mouseX, int mouseY) {
        // Drawing is skipped unless both the tooltip and f_91080_ are non-null.
        if (this.tooltip != null && Minecraft.m_91087_().f_91080_ != null) {
            Minecraft.m_91087_().f_91080_.m_96602_(poseStack, this.tooltip.text(), mouseX, mouseY);
        }
    }

    public record Tooltip(Component text) {
        public static Tooltip create(Component text) {
            return new Tooltip(text);
        }
    }

    public static final class Builder {
        private final Component text;
        private final OnPress action;
        private int x;
        private int y;
        /**
         * Used when bounds is never called, giving a 150 by 20 button at 0,0.
         */
        private int width = 150;
        private int height = 20;

        private Builder(Component text, OnPress action) {
            this.text = text;
            this.action = action;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public LegacyButton build() {
            return new LegacyButton(this.x, this.y, this.width, this.height, this.text, this.action);
        }
    }
}
