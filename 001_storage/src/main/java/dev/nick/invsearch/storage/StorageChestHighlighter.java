/*
 * Draws outlines around stored chests in the player's current dimension each frame, just before
 * gizmos are rendered. If the repository has a located chest, only that chest is drawn, and
 * nothing is drawn when it is in another world. Otherwise the exact and related matches from
 * StorageHighlightCache become boxes: related ones are drawn in gold and copper, exact ones in a
 * layered multicolour style. The CUSTOM highlight style replaces both with a single outline in the
 * user's container colour. Every gizmo is set always-on-top so it shows through blocks, and
 * nothing is drawn until register hooks renderHighlights into the render event.
 */
package dev.nick.invsearch.storage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the highlighted chest boxes through Gizmos.
 */
final class StorageChestHighlighter {
    /**
     * Opaque ARGB colours shared by the outlines, edges and sparks below.
     */
    private static final int LOGO_COPPER = 0xFFFFa36f;
    private static final int LOGO_ROSE = 0xFFE56D87;
    private static final int LOGO_VIOLET = 0xFF8A64FF;
    private static final int LOGO_ICE = 0xFFC7E8FF;
    private static final int LOGO_GOLD = 0xFFFFC66D;
    /**
     * Stroke styles for the built-in outlines; the exact style uses thicker strokes than the
     * related one.
     */
    private static final GizmoStyle ARCANE_AURA_STYLE = GizmoStyle.stroke(LOGO_VIOLET, 2.0f);
    private static final GizmoStyle ICE_AURA_STYLE = GizmoStyle.stroke(LOGO_ICE, 1.5f);
    private static final GizmoStyle RELATED_AURA_STYLE = GizmoStyle.stroke(LOGO_GOLD, 1.75f);
    private static final GizmoStyle RELATED_INNER_STYLE = GizmoStyle.stroke(LOGO_COPPER, 1.25f);

    private StorageChestHighlighter() {
    }

    static void register() {
        LevelRenderEvents.BEFORE_GIZMOS.register(StorageChestHighlighter::renderHighlights);
    }

    private static void renderHighlights(LevelRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        StorageRepository repository = StorageIndexerMod.repository();
        if (minecraft.player == null || minecraft.level == null || repository == null) return;
        StorageChestScanner.WorldScope world = StorageChestScanner.worldScope(minecraft);
        if (world == null) return;
        StorageHighlightStyle highlightStyle = repository.highlightStyle();
        // Built each frame from the repository colour; null means the built-in layered styles are
        // used.
        GizmoStyle customHighlightStyle = highlightStyle == StorageHighlightStyle.CUSTOM
                ? GizmoStyle.stroke(repository.customHighlightColor(StorageHighlightColor.CONTAINER), 1.5f)
                : null;
        // The player's dimension id, compared with each stored dimension string in
        // isHighlightablePosition.
        String activeDimension = minecraft.level.dimension().identifier().toString();
        Map<String, AABB> exactBoxes = new LinkedHashMap<>();
        // A located chest takes precedence: every branch below returns, so match highlights are
        // suppressed even when it is in another world or fails validation.
        StorageRepository.LocatedChestTarget locatedChest = repository.activeLocatedChest();
        if (locatedChest != null) {
            if (!locatedChest.world_key().equals(world.key())) return;
            // The located target has no container type, so null is passed as the expected type.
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
                AABB box = chestHighlightBox(
                        minecraft,
                        locatedChest.x(),
                        locatedChest.y(),
                        locatedChest.z());
                renderLogoHighlight(box, customHighlightStyle);
            }
            return;
        }

        StorageHighlightCache.MatchSet matches = StorageHighlightCache.matches(repository, world.key());
        // Keying boxes by their bounds merges duplicates: both halves of a double chest yield the
        // same box, so it is drawn once.
        Map<String, AABB> relatedBoxes = new LinkedHashMap<>();
        addChestBoxes(minecraft, repository, matches.exact(), activeDimension, exactBoxes);
        addChestBoxes(minecraft, repository, matches.related(), activeDimension, relatedBoxes);

        // Related boxes are drawn before exact ones, and a box present in both sets gets both
        // outlines.
        for (AABB box : relatedBoxes.values()) {
            renderRelatedVariantHighlight(box, customHighlightStyle);
        }
        if (exactBoxes.isEmpty()) return;
        for (AABB box : exactBoxes.values()) {
            renderLogoHighlight(box, customHighlightStyle);
        }
    }

    /**
     * The exact-match look layers an outer outline inflated 0.025, an inner one inflated 0.006
     * with coloured edges, and sparks above the box. Inflating keeps the lines just off the block
     * faces.
     */
    private static void renderLogoHighlight(AABB box, GizmoStyle customHighlightStyle) {
        if (customHighlightStyle != null) {
            renderCustomHighlight(box, customHighlightStyle);
            return;
        }
        AABB outer = box.inflate(0.025);
        AABB inner = box.inflate(0.006);
        Gizmos.cuboid(outer, ARCANE_AURA_STYLE).setAlwaysOnTop();
        Gizmos.cuboid(inner, ICE_AURA_STYLE).setAlwaysOnTop();
        renderLogoEdges(inner);
        renderLogoSparks(outer);
    }

    /**
     * A lighter look than the exact highlight: smaller inflations of 0.018 and 0.004, and no
     * sparks.
     */
    private static void renderRelatedVariantHighlight(AABB box, GizmoStyle customHighlightStyle) {
        if (customHighlightStyle != null) {
            renderCustomHighlight(box, customHighlightStyle);
            return;
        }
        AABB outer = box.inflate(0.018);
        AABB inner = box.inflate(0.004);
        Gizmos.cuboid(outer, RELATED_AURA_STYLE).setAlwaysOnTop();
        Gizmos.cuboid(inner, RELATED_INNER_STYLE).setAlwaysOnTop();
        renderRelatedVariantEdges(inner);
    }

    private static void renderCustomHighlight(AABB box, GizmoStyle customHighlightStyle) {
        Gizmos.cuboid(box.inflate(0.01), customHighlightStyle).setAlwaysOnTop();
    }

    /**
     * Draws the four vertical edges and the four edges that run along x, alternating gold and
     * copper. Edges along z appear only in the cuboid outlines.
     */
    private static void renderRelatedVariantEdges(AABB box) {
        double x0 = box.minX;
        double y0 = box.minY;
        double z0 = box.minZ;
        double x1 = box.maxX;
        double y1 = box.maxY;
        double z1 = box.maxZ;
        line(x0, y0, z0, x0, y1, z0, LOGO_GOLD, 2.0f);
        line(x0, y0, z1, x0, y1, z1, LOGO_COPPER, 2.0f);
        line(x1, y0, z0, x1, y1, z0, LOGO_GOLD, 2.0f);
        line(x1, y0, z1, x1, y1, z1, LOGO_COPPER, 2.0f);
        line(x0, y1, z0, x1, y1, z0, LOGO_GOLD, 1.5f);
        line(x0, y1, z1, x1, y1, z1, LOGO_COPPER, 1.5f);
        line(x0, y0, z0, x1, y0, z0, LOGO_COPPER, 1.5f);
        line(x0, y0, z1, x1, y0, z1, LOGO_GOLD, 1.5f);
    }

    /**
     * Draws all twelve edges: the four vertical, four along z and four along x. The min-x side is
     * copper and rose, the max-x side ice and violet.
     */
    private static void renderLogoEdges(AABB box) {
        double x0 = box.minX;
        double y0 = box.minY;
        double z0 = box.minZ;
        double x1 = box.maxX;
        double y1 = box.maxY;
        double z1 = box.maxZ;
        line(x0, y0, z0, x0, y1, z0, LOGO_COPPER, 2.5f);
        line(x0, y0, z1, x0, y1, z1, LOGO_COPPER, 2.5f);
        line(x0, y1, z0, x0, y1, z1, LOGO_COPPER, 2.0f);
        line(x0, y0, z0, x0, y0, z1, LOGO_ROSE, 2.0f);
        line(x1, y0, z0, x1, y1, z0, LOGO_ICE, 2.5f);
        line(x1, y0, z1, x1, y1, z1, LOGO_ICE, 2.5f);
        line(x1, y1, z0, x1, y1, z1, LOGO_ICE, 2.0f);
        line(x1, y0, z0, x1, y0, z1, LOGO_VIOLET, 2.0f);
        line(x0, y1, z0, x1, y1, z0, LOGO_GOLD, 2.0f);
        line(x0, y1, z1, x1, y1, z1, LOGO_ICE, 2.0f);
        line(x0, y0, z0, x1, y0, z0, LOGO_ROSE, 1.75f);
        line(x0, y0, z1, x1, y0, z1, LOGO_VIOLET, 1.75f);
    }

    /**
     * Draws one larger star 0.055 above the top centre and two smaller ones at opposite top
     * corners (min x and z, max x and z). It adds two points at mid-height beside those same
     * corners, pushed out by 0.025.
     */
    private static void renderLogoSparks(AABB box) {
        double cx = (box.minX + box.maxX) * 0.5;
        double cy = box.maxY + 0.055;
        double cz = (box.minZ + box.maxZ) * 0.5;
        star(cx, cy, cz, 0.055, LOGO_GOLD);
        star(box.minX, box.maxY + 0.02, box.minZ, 0.04, LOGO_COPPER);
        star(box.maxX, box.maxY + 0.02, box.maxZ, 0.04, LOGO_ICE);
        Gizmos.point(new Vec3(box.minX - 0.025, (box.minY + box.maxY) * 0.5, box.minZ - 0.025), LOGO_ROSE, 3.0f).setAlwaysOnTop();
        Gizmos.point(new Vec3(box.maxX + 0.025, (box.minY + box.maxY) * 0.5, box.maxZ + 0.025), LOGO_VIOLET, 3.0f).setAlwaysOnTop();
    }

    /**
     * Three axis-aligned segments of length 2 × radius cross at the point, with a dot at the
     * centre.
     */
    private static void star(double x, double y, double z, double radius, int color) {
        line(x - radius, y, z, x + radius, y, z, color, 1.5f);
        line(x, y - radius, z, x, y + radius, z, color, 1.5f);
        line(x, y, z - radius, x, y, z + radius, color, 1.5f);
        Gizmos.point(new Vec3(x, y, z), color, 3.5f).setAlwaysOnTop();
    }

    private static void line(double x0, double y0, double z0, double x1, double y1, double z1, int color, float width) {
        Gizmos.line(new Vec3(x0, y0, z0), new Vec3(x1, y1, z1), color, width).setAlwaysOnTop();
    }

    private static AABB chestHighlightBox(Minecraft minecraft, StorageRepository.ChestRecord chest) {
        return chestHighlightBox(minecraft, chest.x, chest.y, chest.z);
    }

    /**
     * An unloaded position, a non-chest block or a single chest gets a one-block box. A double
     * chest gets a box covering both halves; for example, a chest at (10,64,5) paired with
     * (11,64,5) spans (10,64,5) to (12,65,6).
     */
    private static AABB chestHighlightBox(Minecraft minecraft, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        if (minecraft.level == null || !minecraft.level.isLoaded(pos)) {
            return new AABB(pos);
        }
        BlockState state = minecraft.level.getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
            return new AABB(pos);
        }
        BlockPos connectedPos = ChestBlock.getConnectedBlockPos(pos, state);
        return AABB.encapsulatingFullBlocks(pos, connectedPos);
    }

    private static void addChestBoxes(
            Minecraft minecraft,
            StorageRepository repository,
            List<StorageRepository.ChestRecord> chests,
            String activeDimension,
            Map<String, AABB> boxes) {
        for (StorageRepository.ChestRecord chest : chests) {
            if (!isHighlightableChest(minecraft, repository, chest, activeDimension)) continue;
            AABB box = chestHighlightBox(minecraft, chest);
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

    /**
     * The dimension must be non-null, equal the current dimension and lie outside the invsearch:
     * namespace. Because && short-circuits, StorageKnownChestValidator is consulted only for
     * positions that pass those checks.
     */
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

    /**
     * Identical boxes give identical keys, so LinkedHashMap.put replaces a duplicate while keeping
     * its first insertion position.
     */
    private static String boxKey(AABB box) {
        return box.minX + "," + box.minY + "," + box.minZ + ":" + box.maxX + "," + box.maxY + "," + box.maxZ;
    }
}
