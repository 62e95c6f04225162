/*
 * Lists the containers hidden in the current world, one page at a time, with an Unhide button on
 * each row. init derives the layout and page size from the screen size. refreshRows reloads the
 * records from the repository and rebuilds every widget for the current page. extractRenderState
 * draws the rows with the same page arithmetic, so text lines up with the buttons. The world key
 * is rechecked each tick, so changing worlds reloads the list and returns to the first page.
 * Escape, right click and Done all go back to the parent screen.
 */
package dev.nick.invsearch.storage;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class StorageHiddenContainersScreen extends Screen {
    /**
     * Vertical pitch of one row in pixels; each row background is drawn 2 px shorter, which leaves
     * a gap between rows.
     */
    private static final int ROW_HEIGHT = 34;

    private final Screen parent;
    private final StorageRepository repository;
    /**
     * Not final, because refreshRows replaces it when the live world changes; it is null when no
     * world scope exists.
     */
    private String worldKey;
    private final StorageGuiTheme guiTheme;

    /**
     * All hidden records for the world; page and pageSize select the visible slice.
     */
    private List<StorageRepository.ChestRecord> rows = List.of();
    private int page;

    private int panelX;
    private int panelWidth;
    private int listY;
    private int pageSize;
    private int footerY;

    StorageHiddenContainersScreen(Screen parent, StorageRepository repository) {
        super(Component.literal("Hidden Containers"));
        this.parent = parent;
        this.repository = repository;
        this.worldKey = liveWorldKey();
        this.guiTheme = StorageGuiTheme.fromId(repository.storageGuiTheme());
    }

    @Override
    protected void init() {
        clearWidgets();
        // The panel is at most 520 px wide, and on narrow screens it keeps an 8 px margin on each
        // side.
        panelWidth = Math.min(520, width - 16);
        panelX = (width - panelWidth) / 2;
        listY = 30;
        footerY = height - 28;
        // Counts the rows that fit between the list top and the footer, with at least 1 so
        // pageCount never divides by zero. Example: height 240 gives footerY 212, and (212 - 30 -
        // 6) / 34 = 5 rows.
        pageSize = Math.max(1, (footerY - listY - 6) / ROW_HEIGHT);
        refreshRows();
    }

    @Override
    public void tick() {
        // Reloads only when the world key changes, so the repository is not queried on every tick.
        if (!Objects.equals(worldKey, liveWorldKey())) {
            refreshRows();
        }
    }

    private static String liveWorldKey() {
        Minecraft client = Minecraft.getInstance();
        StorageChestScanner.WorldScope world = StorageChestScanner.worldScope(client);
        return world == null ? null : world.key();
    }

    /**
     * Calls clearWidgets, so it must run after init has set the layout fields, and it rebuilds the
     * navigation and Done buttons along with the rows.
     */
    private void refreshRows() {
        String activeWorldKey = liveWorldKey();
        // The old key is compared before it is overwritten, so that a world change starts again at
        // page 0.
        if (!Objects.equals(worldKey, activeWorldKey)) {
            page = 0;
        }
        worldKey = activeWorldKey;
        rows = worldKey == null ? List.of() : repository.hiddenChests(worldKey);
        // Clamps after reloading, because an unhide can remove the last row of the last page.
        // Example: 6 rows with pageSize 5 is 2 pages, viewing page 1. Unhiding one leaves 5 rows
        // and 1 page, so page clamps to 0.
        page = Math.max(0, Math.min(page, pageCount() - 1));
        clearWidgets();

        int start = page * pageSize;
        int end = Math.min(rows.size(), start + pageSize);
        for (int index = start; index < end; index++) {
            StorageRepository.ChestRecord row = rows.get(index);
            Button unhide = addRenderableWidget(
                    Button.builder(Component.literal("Unhide"), ignored -> {
                                // Acts only when the row belongs to the world that is still
                                // active, so a button left over from another world changes
                                // nothing; the list is refreshed in either case.
                                String currentWorldKey = liveWorldKey();
                                if (currentWorldKey != null && Objects.equals(row.world_key, currentWorldKey)) {
                                    repository.setChestHidden(row.id, false);
                                }
                                refreshRows();
                            })
                            .bounds(panelX + panelWidth - 64, listY + (index - start) * ROW_HEIGHT + 6, 58, 20)
                            .build()
            );
            unhide.setTooltip(Tooltip.create(Component.literal(containerName(row) + " - " + location(row))));
        }

        Button previous = addRenderableWidget(
                Button.builder(Component.literal("<"), ignored -> changePage(-1)).bounds(panelX + 6, footerY, 24, 20).build()
        );
        previous.active = page > 0;
        previous.setTooltip(Tooltip.create(Component.literal("Previous page")));

        Button next = addRenderableWidget(
                Button.builder(Component.literal(">"), ignored -> changePage(1)).bounds(panelX + 34, footerY, 24, 20).build()
        );
        // Disabled on the last page, including when the list is empty and pageCount is 1.
        next.active = page + 1 < pageCount();
        next.setTooltip(Tooltip.create(Component.literal("Next page")));

        addRenderableWidget(
                Button.builder(Component.literal("Done"), ignored -> onClose())
                        .bounds(panelX + panelWidth - 64, footerY, 58, 20)
                        .build()
        );
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float frameTime) {
        // Dims the whole screen behind the list; super is called last so the buttons are drawn
        // over the rows.
        graphics.fill(0, 0, width, height, 0xDD000000);
        graphics.centeredText(
                font,
                fitText("Hidden Containers (" + rows.size() + ")", panelWidth),
                width / 2,
                12,
                guiTheme.text
        );

        // The same slice as in refreshRows, so each drawn row sits beside its own Unhide button.
        int start = page * pageSize;
        int end = Math.min(rows.size(), start + pageSize);
        if (rows.isEmpty()) {
            graphics.centeredText(font, "No hidden containers.", width / 2, listY + 12, guiTheme.muted);
        }
        for (int index = start; index < end; index++) {
            StorageRepository.ChestRecord row = rows.get(index);
            int rowY = listY + (index - start) * ROW_HEIGHT;
            graphics.fill(panelX, rowY, panelX + panelWidth, rowY + ROW_HEIGHT - 2, guiTheme.panel);
            Item item = containerItem(row);
            if (item != null) {
                graphics.fakeItem(new ItemStack(item), panelX + 6, rowY + 8);
            }

            // Text starts 30 px in, after the icon, and ends 8 px before the 58 px button at
            // panelX + panelWidth - 64, which leaves 102 px for non-text.
            int textWidth = panelWidth - 102;
            // Distance takes at most half of the width and is right-aligned; the name gets the
            // rest minus an 8 px gap.
            String distance = fitText(distanceLabel(row), textWidth / 2);
            int distanceWidth = font.width(distance);
            graphics.text(
                    font,
                    fitText(containerName(row), textWidth - distanceWidth - 8),
                    panelX + 30,
                    rowY + 5,
                    guiTheme.text
            );
            graphics.text(
                    font,
                    distance,
                    panelX + 30 + textWidth - distanceWidth,
                    rowY + 5,
                    guiTheme.accent
            );
            graphics.text(
                    font,
                    fitText(location(row), textWidth),
                    panelX + 30,
                    rowY + 18,
                    guiTheme.muted
            );
        }

        graphics.centeredText(font, (page + 1) + " / " + pageCount(), width / 2, footerY + 6, guiTheme.muted);
        super.extractRenderState(graphics, mouseX, mouseY, frameTime);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape returns to the parent screen instead of taking the default handling.
        if (event.key() == StorageInput.KEY_ESCAPE) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The right mouse button also returns to the parent screen.
        if (event.button() == StorageInput.MOUSE_BUTTON_RIGHT) {
            onClose();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Handles scrolling only over the list area: scrolling up moves to the previous page and
        // scrolling down to the next.
        if (scrollY != 0.0D && mouseY >= listY && mouseY < footerY) {
            changePage(scrollY > 0.0D ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        ClientUi.setScreen(Minecraft.getInstance(), parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The page can go out of range here, for example -1 from a scroll on page 0; refreshRows
     * clamps it back.
     */
    private void changePage(int delta) {
        page += delta;
        refreshRows();
    }

    /**
     * Ceiling division with a minimum of 1, so an empty list shows "1 / 1". Example: 11 rows with
     * pageSize 5 gives (11 + 4) / 5 = 3 pages.
     */
    private int pageCount() {
        return Math.max(1, (rows.size() + pageSize - 1) / pageSize);
    }

    /**
     * Reads the stored container_type as an item id for the icon. A string that cannot be parsed
     * yields null, and the name then shows the raw string.
     */
    private Item containerItem(StorageRepository.ChestRecord row) {
        Identifier id = Identifier.tryParse(row.container_type);
        return id == null ? null : BuiltInRegistries.ITEM.getValue(id);
    }

    private String containerName(StorageRepository.ChestRecord row) {
        Item item = containerItem(row);
        return item == null ? row.container_type : new ItemStack(item).getHoverName().getString();
    }

    /**
     * A null distance means "Distance unknown" when there is no player position, and "Other
     * dimension" otherwise. Under 10 blocks one decimal is kept (3.46 gives round(34.6) / 10 =
     * 3.5); beyond that, whole blocks (12.6 gives 13).
     */
    private String distanceLabel(StorageRepository.ChestRecord row) {
        Double distance = repository.distanceToChest(row);
        if (distance == null) {
            return repository.currentPlayerPosition() == null ? "Distance unknown" : "Other dimension";
        }
        String blocks = distance < 10.0D
                ? Double.toString(Math.round(distance * 10.0D) / 10.0D)
                : Long.toString(Math.round(distance));
        return blocks + " blocks";
    }

    private static String location(StorageRepository.ChestRecord row) {
        return row.x + ", " + row.y + ", " + row.z + " | " + row.dimension;
    }

    /**
     * Shortens the text so that the kept part plus "..." fits maxWidth. When maxWidth is smaller
     * than the ellipsis, only "..." remains.
     */
    private String fitText(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }
}
