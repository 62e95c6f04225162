/*
 * Lets the player switch the highlight style and edit one hex colour per StorageHighlightColor.
 * Every value is read from and written straight to StorageRepository. init builds a style toggle,
 * one EditBox per colour, and Reset and Done buttons, all placed by layout(), which is recomputed
 * from the current width and height on each call. The render pass draws the panel, labels and
 * swatches from repository values, then lets super draw the widgets on top. Escape, right click
 * and onClose all go back to the parent screen, and only if this screen is still the current one.
 */
package dev.nick.invsearch.storage;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class StorageHighlightCustomizationScreen extends Screen {
    private static final int MAX_PANEL_WIDTH = 310;
    private static final int MAX_PANEL_HEIGHT = 224;
    private static final int BUTTON_HEIGHT = 18;

    private final Screen parent;
    private final StorageRepository repository;
    /**
     * One edit box per colour, rebuilt on each init and rewritten by syncFieldsFromRepository
     * after a reset.
     */
    private final Map<StorageHighlightColor, EditBox> colorFields =
            new EnumMap<>(StorageHighlightColor.class);
    private StorageGuiTheme guiTheme;
    private Button styleButton;
    /**
     * True only while syncFieldsFromRepository rewrites field text, so the responders fired by
     * setValue do not write back or force the CUSTOM style.
     */
    private boolean syncingFields;

    StorageHighlightCustomizationScreen(Screen parent, StorageRepository repository) {
        super(Component.literal("Customize Highlights"));
        this.parent = parent;
        this.repository = repository;
        this.guiTheme = StorageGuiTheme.fromId(repository.storageGuiTheme());
    }

    @Override
    protected void init() {
        // init can run more than once for the same screen, so clearing the widgets and the map
        // first prevents duplicate fields.
        clearWidgets();
        colorFields.clear();
        guiTheme = StorageGuiTheme.fromId(repository.storageGuiTheme());

        Layout layout = layout();
        // The label starts empty and is filled by updateStyleButton at the end of init.
        styleButton = addRenderableWidget(Button.builder(Component.empty(), ignored -> toggleHighlightStyle())
                .bounds(layout.innerX(), layout.modeY(), layout.innerWidth(), BUTTON_HEIGHT)
                .build());

        int rowY = layout.colorsY();
        for (StorageHighlightColor color : StorageHighlightColor.values()) {
            EditBox field = new EditBox(
                    font,
                    layout.inputX(),
                    rowY,
                    layout.inputWidth(),
                    layout.rowHeight(),
                    Component.literal(color.label));
            // Seven characters fit "#RRGGBB".
            field.setMaxLength(7);
            // The value is set before the responder is attached, so loading it does not call
            // applyColor.
            field.setValue(formatColor(repository.customHighlightColor(color)));
            field.setResponder(value -> applyColor(color, value));
            addRenderableWidget(field);
            colorFields.put(color, field);
            rowY += layout.rowStep();
        }

        // Each bottom button takes half the inner width minus an 8 px gap, at least 40; an inner
        // width of 278 gives 135.
        int buttonWidth = Math.max(40, (layout.innerWidth() - 8) / 2);
        addRenderableWidget(Button.builder(Component.literal("Reset Palette"), ignored -> resetPalette())
                .bounds(layout.innerX(), layout.buttonsY(), buttonWidth, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Done"), ignored -> returnToParent())
                .bounds(layout.innerX() + layout.innerWidth() - buttonWidth, layout.buttonsY(), buttonWidth, BUTTON_HEIGHT)
                .build());
        updateStyleButton();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        Layout layout = layout();
        graphics.fill(0, 0, width, height, 0xEE000000);
        graphics.fill(layout.panelX(), layout.panelY(),
                layout.panelX() + layout.panelWidth(),
                layout.panelY() + layout.panelHeight(),
                guiTheme.panel);
        graphics.outline(layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight(), guiTheme.line);
        graphics.centeredText(font, "Customize Highlights", width / 2, layout.panelY() + 9, guiTheme.text);

        int rowY = layout.colorsY();
        for (StorageHighlightColor color : StorageHighlightColor.values()) {
            // Centres the swatch in its row: a row height of 18 and a swatch of 12 give an offset
            // of 3.
            int swatchY = rowY + Math.max(0, (layout.rowHeight() - layout.swatchSize()) / 2);
            graphics.text(
                    font,
                    fitText(color.label, layout.labelWidth()),
                    layout.innerX(),
                    rowY + Math.max(1, (layout.rowHeight() - font.lineHeight) / 2),
                    guiTheme.muted);
            // The swatch shows the repository value, not the field text, so it keeps the last
            // valid colour while a field holds partial input.
            int configuredColor = repository.customHighlightColor(color);
            graphics.fill(
                    layout.swatchX(),
                    swatchY,
                    layout.swatchX() + layout.swatchSize(),
                    swatchY + layout.swatchSize(),
                    configuredColor);
            graphics.outline(
                    layout.swatchX() - 1,
                    swatchY - 1,
                    layout.swatchSize() + 2,
                    layout.swatchSize() + 2,
                    guiTheme.line);
            rowY += layout.rowStep();
        }
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == StorageInput.KEY_ESCAPE) {
            returnToParent();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // The right mouse button acts as "back".
        if (event.button() == StorageInput.MOUSE_BUTTON_RIGHT) {
            returnToParent();
            return true;
        }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public void onClose() {
        returnToParent();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void toggleHighlightStyle() {
        // Anything other than CUSTOM goes to CUSTOM, and CUSTOM goes back to DEFAULT.
        StorageHighlightStyle next = repository.highlightStyle() == StorageHighlightStyle.CUSTOM
                ? StorageHighlightStyle.DEFAULT
                : StorageHighlightStyle.CUSTOM;
        repository.setHighlightStyle(next);
        updateStyleButton();
    }

    private void applyColor(StorageHighlightColor color, String value) {
        if (syncingFields) {
            return;
        }
        // parseColor returns null for partial input such as "#12ab", so nothing is saved until
        // there are six hex digits.
        Integer parsed = parseColor(value);
        if (parsed == null) {
            return;
        }
        repository.setCustomHighlightColor(color, parsed);
        // A valid edit switches to CUSTOM so the new colour takes effect.
        repository.setHighlightStyle(StorageHighlightStyle.CUSTOM);
        updateStyleButton();
    }

    private void resetPalette() {
        repository.resetCustomHighlightColors();
        repository.setHighlightStyle(StorageHighlightStyle.CUSTOM);
        // Puts the restored colours into the boxes; the flag set there stops their responders from
        // saving again.
        syncFieldsFromRepository();
        updateStyleButton();
    }

    private void syncFieldsFromRepository() {
        syncingFields = true;
        // The finally clears the flag even if setValue throws; a flag left set would make every
        // later edit be ignored.
        try {
            for (Map.Entry<StorageHighlightColor, EditBox> entry : colorFields.entrySet()) {
                entry.getValue().setValue(formatColor(repository.customHighlightColor(entry.getKey())));
            }
        } finally {
            syncingFields = false;
        }
    }

    private void updateStyleButton() {
        // styleButton is null until init has run.
        if (styleButton != null) {
            styleButton.setMessage(Component.literal("Highlight Style: " + repository.highlightStyle().label));
        }
    }

    private void returnToParent() {
        Minecraft minecraft = Minecraft.getInstance();
        // Only replaces the screen when this screen is still showing, so a late call cannot close
        // some other screen.
        if (ClientUi.screen(minecraft) == this) {
            ClientUi.setScreen(minecraft, parent);
        }
    }

    private Layout layout() {
        // The panel is at most 310x224 with a 4 px margin on each side; for a 400x300 screen it is
        // 310x224 at (45, 38), with innerX 61 and innerWidth 278.
        int panelWidth = Math.min(MAX_PANEL_WIDTH, Math.max(1, width - 8));
        int panelHeight = Math.min(MAX_PANEL_HEIGHT, Math.max(1, height - 8));
        int panelX = Math.max(0, (width - panelWidth) / 2);
        int panelY = Math.max(0, (height - panelHeight) / 2);
        int innerX = panelX + Math.min(16, Math.max(4, panelWidth / 12));
        int innerWidth = Math.max(1, panelWidth - (innerX - panelX) * 2);
        int modeY = panelY + 26;
        int colorsY = modeY + BUTTON_HEIGHT + 6;
        // For the same example, modeY is 64, colorsY is 88 and buttonsY is 236.
        int buttonsY = panelY + panelHeight - BUTTON_HEIGHT - 8;

        // The colour rows share the space between colorsY and 6 px above the buttons, 142 px in
        // the example. The floor of one pixel per colour and the 12 px minimum keep each row step
        // at least 12, and rowHeight caps a row at 18.
        int availableRowsHeight = Math.max(StorageHighlightColor.values().length, buttonsY - 6 - colorsY);
        int rowStep = Math.max(12, availableRowsHeight / StorageHighlightColor.values().length);
        int rowHeight = Math.max(12, Math.min(BUTTON_HEIGHT, rowStep));

        // The input takes a third of the inner width, clamped to 56..86: 278 gives 86, so inputX
        // is 253. The swatch sits 7 px to its left, and the label gets the rest minus 5 px.
        int inputWidth = Math.min(86, Math.max(56, innerWidth / 3));
        int inputX = innerX + innerWidth - inputWidth;
        int swatchSize = Math.max(8, Math.min(12, rowHeight - 2));
        int swatchX = inputX - swatchSize - 7;
        int labelWidth = Math.max(1, swatchX - innerX - 5);

        return new Layout(
                panelX,
                panelY,
                panelWidth,
                panelHeight,
                innerX,
                innerWidth,
                modeY,
                colorsY,
                rowStep,
                rowHeight,
                inputX,
                inputWidth,
                swatchX,
                swatchSize,
                labelWidth,
                buttonsY);
    }

    private String fitText(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }

        String suffix = "...";
        String value = text;
        // Drops one character at a time until the text plus "..." fits; if nothing fits, only
        // "..." is returned.
        while (!value.isEmpty() && font.width(value + suffix) > maxWidth) {
            value = value.substring(0, value.length() - 1);
        }
        return value + suffix;
    }

    private static boolean isColorInput(String value) {
        // Also accepts partial input of up to six hex digits with an optional '#'; parseColor
        // additionally requires exactly six.
        if (value == null || value.length() > 7) {
            return false;
        }
        String hex = value.startsWith("#") ? value.substring(1) : value;
        if (hex.length() > 6) {
            return false;
        }
        for (int index = 0; index < hex.length(); index++) {
            if (Character.digit(hex.charAt(index), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    private static Integer parseColor(String value) {
        if (!isColorInput(value)) {
            return null;
        }

        String hex = value.startsWith("#") ? value.substring(1) : value;
        if (hex.length() != 6) {
            return null;
        }
        try {
            // Alpha is forced to opaque: "ff8800" becomes 0xFFFF8800.
            return 0xFF000000 | Integer.parseInt(hex, 16);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String formatColor(int color) {
        // Drops the alpha and prints six uppercase digits: 0x80FF8800 becomes "#FF8800".
        return String.format("#%06X", color & 0x00FFFFFF);
    }

    /**
     * Pixel positions for one frame or init pass, built fresh by layout() and never cached.
     */
    private record Layout(
            int panelX,
            int panelY,
            int panelWidth,
            int panelHeight,
            int innerX,
            int innerWidth,
            int modeY,
            int colorsY,
            int rowStep,
            int rowHeight,
            int inputX,
            int inputWidth,
            int swatchX,
            int swatchSize,
            int labelWidth,
            int buttonsY) {
    }
}
