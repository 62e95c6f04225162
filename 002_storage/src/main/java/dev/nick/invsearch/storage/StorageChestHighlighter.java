/*
 * Draws outline highlights in the world around stored chests that match the current search, once
 * per level render-state extraction event. renderHighlights reads the shared repository. When a
 * located-chest target is active, only that chest is outlined. Otherwise the exact and related
 * match lists from StorageHighlightCache are filtered by dimension and by the validator, turned
 * into boxes that span both halves of double chests, deduplicated by their coordinates, and drawn.
 * Each box gets either the built-in multi-colour look or one cuboid in the user's custom colour,
 * and every gizmo is marked always-on-top.
 */
package dev.nick.invsearch.storage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.common.NeoForge;

final class StorageChestHighlighter {
    private static final int LOGO_COPPER = 0xFFFFA36F;
    private static final int LOGO_ROSE = 0xFFE56D87;
    private static final int LOGO_VIOLET = 0xFF8A64FF;
    private static final int LOGO_ICE = 0xFFC7E8FF;
    private static final int LOGO_GOLD = 0xFFFFC66D;
    /**
     * The four prebuilt stroke styles are reused on every frame. Only the custom style is built
     * per call, because its colour comes from the repository settings.
     */
    private static final GizmoStyle ARCANE_AURA_STYLE =
            GizmoStyle.stroke(LOGO_VIOLET, 2.0F);
    private static final GizmoStyle ICE_AURA_STYLE =
            GizmoStyle.stroke(LOGO_ICE, 1.5F);
    private static final GizmoStyle RELATED_AURA_STYLE =
            GizmoStyle.stroke(LOGO_GOLD, 1.75F);
    private static final GizmoStyle RELATED_INNER_STYLE =
            GizmoStyle.stroke(LOGO_COPPER, 1.25F);

    private StorageChestHighlighter() {
    }

    static void register() {
        // The listener ignores the event object and rebuilds every highlight from the repository's
        // current state on each extraction, so nothing carries over between frames.
        NeoForge.EVENT_BUS.addListener(ExtractLevelRenderStateEvent.class, event -> renderHighlights());
    }

    private static void renderHighlights() {
        Minecraft minecraft = Minecraft.getInstance();
        StorageRepository repository = StorageIndexerMod.repository();
        // Nothing is drawn before a player and a level exist, or while repository() returns null
        // because storage failed to load.
        if (minecraft.player == null || minecraft.level == null || repository == null) {
            return;
        }
        StorageChestScanner.WorldScope world = StorageChestScanner.worldScope(minecraft);
        if (world == null) {
            return;
        }
        StorageHighlightStyle highlightStyle = repository.highlightStyle();
        // A null custom style tells the render helpers to draw the built-in multi-colour look. A
        // non-null one replaces that look with a single flat outline of width 1.5.
        GizmoStyle customHighlightStyle = highlightStyle == StorageHighlightStyle.CUSTOM
                ? GizmoStyle.stroke(repository.customHighlightColor(StorageHighlightColor.CONTAINER), 1.5F)
                : null;

        // Stored chest dimensions are compared as strings against this identifier, so both must
        // use the same text form.
        String activeDimension = minecraft.level.dimension().identifier().toString();
        Map<String, AABB> exactBoxes = new LinkedHashMap<>();
        StorageRepository.LocatedChestTarget locatedChest = repository.activeLocatedChest();
        // An active located-chest target takes over entirely. Match highlights are skipped, and if
        // the target belongs to another world nothing at all is drawn this frame.
        if (locatedChest != null) {
            if (!locatedChest.world_key().equals(world.key())) {
                return;
            }
            if (isHighlightablePosition(
                    minecraft,
                    repository,
                    locatedChest.world_key(),
                    locatedChest.dimension(),
                    locatedChest.x(),
                    locatedChest.y(),
                    locatedChest.z(),
                    null,
                    activeDimension)) {
                AABB box = chestHighlightBox(minecraft, locatedChest.x(), locatedChest.y(), locatedChest.z());
                renderLogoHighlight(box, customHighlightStyle);
            }
            return;
        }

        StorageHighlightCache.MatchSet matches = StorageHighlightCache.matches(repository, world.key());
        Map<String, AABB> relatedBoxes = new LinkedHashMap<>();
        // Keying by boxKey collapses duplicates. Halves of a double chest at (10,64,5) and
        // (11,64,5) both yield the box 10..12 by 64..65 by 5..6, so it is outlined once. A chest
        // that appears in both lists still lands in both maps and is drawn by both loops.
        addChestBoxes(minecraft, repository, matches.exact(), activeDimension, exactBoxes);
        addChestBoxes(minecraft, repository, matches.related(), activeDimension, relatedBoxes);
        // All related boxes are submitted before any exact box.
        for (AABB box : relatedBoxes.values()) {
            renderRelatedVariantHighlight(box, customHighlightStyle);
        }
        for (AABB box : exactBoxes.values()) {
            renderLogoHighlight(box, customHighlightStyle);
        }
    }

    private static void renderLogoHighlight(AABB box, GizmoStyle customHighlightStyle) {
        if (customHighlightStyle != null) {
            renderCustomHighlight(box, customHighlightStyle);
            return;
        }

        // inflate grows every side, so a one-block box becomes 1.05 wide for the outer cuboid and
        // 1.012 wide for the inner one. This keeps the two outlines apart from each other and off
        // the block faces.
        AABB outer = box.inflate(0.025);
        AABB inner = box.inflate(0.006);
        Gizmos.cuboid(outer, ARCANE_AURA_STYLE).setAlwaysOnTop();
        Gizmos.cuboid(inner, ICE_AURA_STYLE).setAlwaysOnTop();
        renderLogoEdges(inner);
        renderLogoSparks(outer);
    }

    private static void renderRelatedVariantHighlight(AABB box, GizmoStyle customHighlightStyle) {
        if (customHighlightStyle != null) {
            renderCustomHighlight(box, customHighlightStyle);
            return;
        }

        // Related matches use smaller margins (1.036 and 1.008 across a single block) and skip the
        // sparks that exact matches get.
        AABB outer = box.inflate(0.018);
        AABB inner = box.inflate(0.004);
        Gizmos.cuboid(outer, RELATED_AURA_STYLE).setAlwaysOnTop();
        Gizmos.cuboid(inner, RELATED_INNER_STYLE).setAlwaysOnTop();
        renderRelatedVariantEdges(inner);
    }

    private static void renderCustomHighlight(AABB box, GizmoStyle style) {
        // The 0.010 margin sits between the inner and outer margins of both built-in styles.
        Gizmos.cuboid(box.inflate(0.010), style).setAlwaysOnTop();
    }

    private static void renderRelatedVariantEdges(AABB box) {
        double x0 = box.minX;
        double y0 = box.minY;
        double z0 = box.minZ;
        double x1 = box.maxX;
        double y1 = box.maxY;
        double z1 = box.maxZ;

        // The four vertical edges come first, alternating gold and copper between the z0 and z1
        // faces. Then come the four edges running along x, at the top and bottom.
        line(x0, y0, z0, x0, y1, z0, LOGO_GOLD, 2.0F);
        line(x0, y0, z1, x0, y1, z1, LOGO_COPPER, 2.0F);
        line(x1, y0, z0, x1, y1, z0, LOGO_GOLD, 2.0F);
        line(x1, y0, z1, x1, y1, z1, LOGO_COPPER, 2.0F);

        line(x0, y1, z0, x1, y1, z0, LOGO_GOLD, 1.5F);
        line(x0, y1, z1, x1, y1, z1, LOGO_COPPER, 1.5F);
        line(x0, y0, z0, x1, y0, z0, LOGO_COPPER, 1.5F);
        line(x0, y0, z1, x1, y0, z1, LOGO_GOLD, 1.5F);
    }

    private static void renderLogoEdges(AABB box) {
        double x0 = box.minX;
        double y0 = box.minY;
        double z0 = box.minZ;
        double x1 = box.maxX;
        double y1 = box.maxY;
        double z1 = box.maxZ;

        // Edges are grouped by the x0 face, then the x1 face, then the four edges along x.
        // Together the groups cover all twelve edges of the box, each with its own colour and
        // width.
        line(x0, y0, z0, x0, y1, z0, LOGO_COPPER, 2.5F);
        line(x0, y0, z1, x0, y1, z1, LOGO_COPPER, 2.5F);
        line(x0, y1, z0, x0, y1, z1, LOGO_COPPER, 2.0F);
        line(x0, y0, z0, x0, y0, z1, LOGO_ROSE, 2.0F);

        line(x1, y0, z0, x1, y1, z0, LOGO_ICE, 2.5F);
        line(x1, y0, z1, x1, y1, z1, LOGO_ICE, 2.5F);
        line(x1, y1, z0, x1, y1, z1, LOGO_ICE, 2.0F);
        line(x1, y0, z0, x1, y0, z1, LOGO_VIOLET, 2.0F);

        line(x0, y1, z0, x1, y1, z0, LOGO_GOLD, 2.0F);
        line(x0, y1, z1, x1, y1, z1, LOGO_ICE, 2.0F);
        line(x0, y0, z0, x1, y0, z0, LOGO_ROSE, 1.75F);
        line(x0, y0, z1, x1, y0, z1, LOGO_VIOLET, 1.75F);
    }

    private static void renderLogoSparks(AABB box) {
        // The main star floats 0.055 above the centre of the top face, so with radius 0.055 its
        // lowest arm just reaches the top.
        double cx = (box.minX + box.maxX) * 0.5;
        double cy = box.maxY + 0.055;
        double cz = (box.minZ + box.maxZ) * 0.5;
        star(cx, cy, cz, 0.055, LOGO_GOLD);

        // Two smaller stars sit just above opposite top corners. Two points hang at mid-height,
        // 0.025 outside the matching vertical edges.
        star(box.minX, box.maxY + 0.020, box.minZ, 0.040, LOGO_COPPER);
        star(box.maxX, box.maxY + 0.020, box.maxZ, 0.040, LOGO_ICE);
        Gizmos.point(new Vec3(box.minX - 0.025, (box.minY + box.maxY) * 0.5, box.minZ - 0.025), LOGO_ROSE, 3.0F)
                .setAlwaysOnTop();
        Gizmos.point(new Vec3(box.maxX + 0.025, (box.minY + box.maxY) * 0.5, box.maxZ + 0.025), LOGO_VIOLET, 3.0F)
                .setAlwaysOnTop();
    }

    private static void star(double x, double y, double z, double radius, int color) {
        // Three axis-aligned arms, each twice the radius long, cross at the centre, which also
        // gets a 3.5-wide point.
        line(x - radius, y, z, x + radius, y, z, color, 1.5F);
        line(x, y - radius, z, x, y + radius, z, color, 1.5F);
        line(x, y, z - radius, x, y, z + radius, color, 1.5F);
        Gizmos.point(new Vec3(x, y, z), color, 3.5F).setAlwaysOnTop();
    }

    private static void line(double x0, double y0, double z0, double x1, double y1, double z1, int color, float width) {
        // Every line goes through this helper and is marked always-on-top, like the cuboids and
        // points.
        Gizmos.line(new Vec3(x0, y0, z0), new Vec3(x1, y1, z1), color, width).setAlwaysOnTop();
    }

    private static AABB chestHighlightBox(Minecraft minecraft, StorageRepository.ChestRecord chest) {
        return chestHighlightBox(minecraft, chest.x, chest.y, chest.z);
    }

    private static AABB chestHighlightBox(Minecraft minecraft, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        // Block state is only read at loaded positions. Only a chest block whose type is not
        // SINGLE is widened to its partner. Unloaded positions and non-chest blocks get a
        // one-block box.
        if (minecraft.level != null && minecraft.level.isLoaded(pos)) {
            BlockState state = minecraft.level.getBlockState(pos);
            if (state.getBlock() instanceof ChestBlock
                    && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                BlockPos connectedPos = ChestBlock.getConnectedBlockPos(pos, state);
                // encapsulatingFullBlocks spans both positions inclusively, which gives the same
                // 2×1×1 box whichever half was stored.
                return AABB.encapsulatingFullBlocks(pos, connectedPos);
            }
        }
        return new AABB(pos);
    }

    private static void addChestBoxes(
            Minecraft minecraft,
            StorageRepository repository,
            List<StorageRepository.ChestRecord> chests,
            String activeDimension,
            Map<String, AABB> boxes) {
        for (StorageRepository.ChestRecord chest : chests) {
            if (!isHighlightableChest(minecraft, repository, chest, activeDimension)) {
                continue;
            }
            AABB box = chestHighlightBox(minecraft, chest);
            // The LinkedHashMap keeps the order in which a box was first seen. A repeated key only
            // replaces the value, which is an identical box.
            boxes.put(boxKey(box), box);
        }
    }

    private static boolean isHighlightableChest(
            Minecraft minecraft,
            StorageRepository repository,
            StorageRepository.ChestRecord chest,
            String activeDimension) {
        return isHighlightablePosition(
                minecraft,
                repository,
                chest.world_key,
                chest.dimension,
                chest.x,
                chest.y,
                chest.z,
                chest.container_type,
                activeDimension);
    }

    private static boolean isHighlightablePosition(
            Minecraft minecraft,
            StorageRepository repository,
            String worldKey,
            String dimension,
            int x,
            int y,
            int z,
            String expectedContainerType,
            String activeDimension) {
        // The dimension checks short-circuit. The validator is consulted only for chests in the
        // active dimension whose dimension id does not start with "invsearch:", and its result
        // must also be true.
        return dimension != null
                && dimension.equals(activeDimension)
                && !dimension.startsWith("invsearch:")
                && StorageKnownChestValidator.keepOrRemove(
                minecraft,
                repository,
                worldKey,
                dimension,
                x,
                y,
                z,
                expectedContainerType);
    }

    private static String boxKey(AABB box) {
        // All six coordinates are joined using the default double-to-text form, for example
        // "10.0,64.0,5.0:12.0,65.0,6.0".
        return box.minX + "," + box.minY + "," + box.minZ + ":" + box.maxX + "," + box.maxY + "," + box.maxZ;
    }
}
