/*
 * Builds outline boxes for indexed storage containers and draws them as lines that show through
 * other blocks. collect() takes the repository's active located chest, or else the cached exact
 * and related matches for the current world. It keeps only positions in the active dimension that
 * the known-chest validator accepts, merges duplicate boxes, and publishes an immutable list in a
 * volatile field. render() draws whichever list collect last published, and snapshot() returns
 * that same list, so nothing appears until collect has run.
 */
package dev.nick.invsearch.storage;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

import net.minecraft.class_10799;
import net.minecraft.class_1921;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2745;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4668;
import net.minecraft.class_9974;

abstract class StorageChestHighlightRenderer extends class_1921 {
    /**
     * Default palette in ARGB; renderBox reads only the low 24 bits, and each HighlightBox carries
     * its own alpha.
     */
    private static final int LOGO_COPPER = 0xFFFFA36F;
    private static final int LOGO_VIOLET = 0xFF8A64FF;
    private static final int LOGO_ICE = 0xFFC7E8FF;
    private static final int LOGO_GOLD = 0xFFFFC66D;
    /**
     * Line render type with depth testing and depth writes switched off, so outlines stay visible
     * behind terrain.
     */
    private static final class_1921 HIGHLIGHT_LINES = class_1921.method_24048(
        "invsearch_highlight_lines",
        1536,
        RenderPipeline.builder(class_10799.field_56859)
            .withLocation(class_2960.method_60655("invsearch_storage_indexer", "pipeline/highlight_lines"))
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withDepthWrite(false)
            .build(),
        class_1921.class_4688.method_23598()
            .method_23609(new class_4668.class_4677(OptionalDouble.empty()))
            .method_23607(field_22241)
            .method_23617(false)
    );
    /**
     * Always replaced as a whole list, never mutated, so a render call sees either the previous or
     * the new complete set.
     */
    private static volatile List<HighlightBox> boxesToRender = List.of();

    /**
     * Never instantiated; the constructor exists only to satisfy the superclass, and every member
     * used is static.
     */
    private StorageChestHighlightRenderer() {
        super("invsearch_highlight", 1536, false, false, () -> {
        }, () -> {
        });
    }

    static void collect() {
        // Cleared first so that every early return leaves nothing to draw.
        boxesToRender = List.of();
        class_310 minecraft = class_310.method_1551();
        StorageRepository repository = StorageIndexerMod.repository();
        if (minecraft.field_1724 == null || minecraft.field_1687 == null || repository == null) {
            return;
        }

        StorageChestScanner.WorldScope world = StorageChestScanner.worldScope(minecraft);
        if (world == null) {
            return;
        }
        String activeDimension = minecraft.field_1687.method_27983().method_29177().toString();
        // Keyed by boxKey, so records that resolve to the same box give one outline, such as two
        // halves of a double chest that both expand to the full span; insertion order is kept.
        Map<String, class_238> exactBoxes = new LinkedHashMap<>();
        Map<String, class_238> relatedBoxes = new LinkedHashMap<>();
        StorageRepository.LocatedChestTarget locatedChest = repository.activeLocatedChest();
        // An active located chest takes precedence: only it can be highlighted, and the match
        // cache is not consulted. It is validated with no expected container type.
        if (locatedChest != null) {
            if (locatedChest.world_key().equals(world.key())
                && isHighlightablePosition(
                    minecraft,
                    repository,
                    locatedChest.world_key(),
                    locatedChest.dimension(),
                    locatedChest.x(),
                    locatedChest.y(),
                    locatedChest.z(),
                    null,
                    activeDimension
                )) {
                class_238 box = chestHighlightBox(minecraft, locatedChest.x(), locatedChest.y(), locatedChest.z());
                exactBoxes.put(boxKey(box), box);
            }
        } else {
            StorageHighlightCache.MatchSet matches = StorageHighlightCache.matches(repository, world.key());
            addChestBoxes(minecraft, repository, matches.exact(), activeDimension, exactBoxes);
            addChestBoxes(minecraft, repository, matches.related(), activeDimension, relatedBoxes);
        }
        if (exactBoxes.isEmpty() && relatedBoxes.isEmpty()) {
            return;
        }
        List<HighlightBox> highlights = new ArrayList<>();
        // The custom colour is read even in the default style, where it goes unused.
        int customColor = repository.customHighlightColor(StorageHighlightColor.CONTAINER);
        boolean custom = repository.highlightStyle() == StorageHighlightStyle.CUSTOM;
        // Related boxes are added before exact ones, so exact outlines are drawn later in the same
        // batch. Each box gets an outer line inflated by 0.018 and, in the default style, an inner
        // copper line inflated by 0.004; the custom style draws only the outer line, in the custom
        // colour.
        for (class_238 box : relatedBoxes.values()) {
            highlights.add(new HighlightBox(box.method_1014(0.018D), custom ? customColor : LOGO_GOLD, 0.95F));
            if (!custom) {
                highlights.add(new HighlightBox(box.method_1014(0.004D), LOGO_COPPER, 0.85F));
            }
        }
        // Exact matches use wider insets, 0.025 outer and 0.006 inner, so they stand slightly
        // apart from related outlines.
        for (class_238 box : exactBoxes.values()) {
            highlights.add(new HighlightBox(box.method_1014(0.025D), custom ? customColor : LOGO_VIOLET, 1.0F));
            if (!custom) {
                highlights.add(new HighlightBox(box.method_1014(0.006D), LOGO_ICE, 0.9F));
            }
        }
        boxesToRender = List.copyOf(highlights);
    }

    static void render(class_4587 pose, class_4597.class_4598 buffers, class_243 camera) {
        render(pose, buffers, camera, boxesToRender);
    }

    static List<HighlightBox> snapshot() {
        return boxesToRender;
    }

    /**
     * A null or empty list returns before any buffer is requested, so no empty batch is ended.
     */
    static void render(class_4587 pose, class_4597.class_4598 buffers, class_243 camera, List<HighlightBox> highlights) {
        if (highlights == null) {
            return;
        }
        if (highlights.isEmpty()) {
            return;
        }
        class_4588 lines = buffers.method_73477(HIGHLIGHT_LINES);
        for (HighlightBox highlight : highlights) {
            renderBox(pose, lines, highlight.box(), camera, highlight.color(), highlight.alpha());
        }
        // Ends the batch for this render type so the lines are drawn now rather than at a later
        // flush.
        buffers.method_22994(HIGHLIGHT_LINES);
    }

    private static void renderBox(class_4587 pose, class_4588 lines, class_238 box, class_243 camera, int color, float alpha) {
        // Example: LOGO_VIOLET 0xFF8A64FF gives red 0x8A/255 ≈ 0.54, green 0x64/255 ≈ 0.39 and
        // blue 1.0.
        float red = (color >>> 16 & 0xFF) / 255.0F;
        float green = (color >>> 8 & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        // The box is shifted by minus the camera position, so the vertices are relative to the
        // camera.
        class_9974.method_62295(
            pose.method_23760(),
            lines,
            box.method_989(-camera.field_1352, -camera.field_1351, -camera.field_1350),
            red,
            green,
            blue,
            alpha
        );
    }

    record HighlightBox(class_238 box, int color, float alpha) {
    }

    private static class_238 chestHighlightBox(class_310 minecraft, StorageRepository.ChestRecord chest) {
        return chestHighlightBox(minecraft, chest.x, chest.y, chest.z);
    }

    /**
     * Falls back to a single-block box when the position check fails or the block is not a double
     * chest.
     */
    private static class_238 chestHighlightBox(class_310 minecraft, int x, int y, int z) {
        class_2338 pos = new class_2338(x, y, z);
        if (minecraft.field_1687 != null && minecraft.field_1687.method_8477(pos)) {
            class_2680 state = minecraft.field_1687.method_8320(pos);
            // Double chests get one box spanning both halves
            if (state.method_26204() instanceof class_2281 && state.method_11654(class_2281.field_10770) != class_2745.field_12569) {
                // The box spans from this block to its neighbour in the direction returned for the
                // connected half.
                return class_238.method_54784(pos, pos.method_10093(class_2281.method_9758(state)));
            }
        }
        return new class_238(pos);
    }

    private static void addChestBoxes(
        class_310 minecraft,
        StorageRepository repository,
        List<StorageRepository.ChestRecord> chests,
        String activeDimension,
        Map<String, class_238> boxes
    ) {
        for (StorageRepository.ChestRecord chest : chests) {
            if (!isHighlightableChest(minecraft, repository, chest, activeDimension)) {
                continue;
            }
            class_238 box = chestHighlightBox(minecraft, chest);
            boxes.put(boxKey(box), box);
        }
    }

    private static boolean isHighlightableChest(
        class_310 minecraft,
        StorageRepository repository,
        StorageRepository.ChestRecord chest,
        String activeDimension
    ) {
        return isHighlightablePosition(
            minecraft,
            repository,
            chest.world_key,
            chest.dimension,
            chest.x,
            chest.y,
            chest.z,
            chest.container_type,
            activeDimension
        );
    }

    private static boolean isHighlightablePosition(
        class_310 minecraft,
        StorageRepository repository,
        String worldKey,
        String dimension,
        int x,
        int y,
        int z,
        String expectedContainerType,
        String activeDimension
    ) {
        // Rejects null dimensions, dimensions other than the active one, and dimensions beginning
        // with "invsearch:". Because of short-circuiting, the validator runs only for candidates
        // that pass these checks.
        return dimension != null
            && dimension.equals(activeDimension)
            && !dimension.startsWith("invsearch:")
            && StorageKnownChestValidator.keepOrRemove(minecraft, repository, worldKey, dimension, x, y, z, expectedContainerType);
    }

    private static String boxKey(class_238 box) {
        // Joins the six coordinate fields, so equal boxes give equal keys and the maps above merge
        // them.
        return box.field_1323 + "," + box.field_1322 + "," + box.field_1321 + ":" + box.field_1320 + "," + box.field_1325 + "," + box.field_1324;
    }
}
