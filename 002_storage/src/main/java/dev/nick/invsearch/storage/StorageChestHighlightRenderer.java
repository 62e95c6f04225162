/*
 * Draws outline boxes around indexed storage chests using a line render type that skips the depth
 * test, so outlines show through terrain. collect() rebuilds the boxes from either the
 * repository's located chest or the cached exact and related search matches for the current world.
 * It keeps only positions in the active dimension that the known-chest validator accepts, then
 * colours and inflates each box. render() draws whatever list was last published, so collect must
 * run first for changes to appear.
 */
package dev.nick.invsearch.storage;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShapeRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Being abstract with a private constructor, the class is never instantiated; subclassing
 * RenderType only lets the static definitions below use its members.
 */
abstract class StorageChestHighlightRenderer extends RenderType {
	private static final int LOGO_COPPER = 0xFFFFA36F;
	private static final int LOGO_VIOLET = 0xFF8A64FF;
	private static final int LOGO_ICE = 0xFFC7E8FF;
	private static final int LOGO_GOLD = 0xFFFFC66D;
	/**
	 * Depth testing and depth writes are both off, so outlines draw on top of blocks and never
	 * hide anything drawn after them.
	 */
	private static final RenderType HIGHLIGHT_LINES = RenderType.create(
			"invsearch_highlight_lines",
			1536,
			RenderPipeline.builder(RenderPipelines.LINES_SNIPPET)
					.withLocation(ResourceLocation.fromNamespaceAndPath("invsearch_storage_indexer", "pipeline/highlight_lines"))
					.withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
					.withDepthWrite(false)
					.build(),
			RenderType.CompositeState.builder()
				.setLineState(new RenderStateShard.LineStateShard(OptionalDouble.empty()))
				.setLayeringState(RenderType.VIEW_OFFSET_Z_LAYERING)
				.createCompositeState(false));
	/**
	 * Always replaced by a new immutable list rather than mutated, so render and snapshot see
	 * either the old list or the new one in full.
	 */
	private static volatile List<HighlightBox> boxesToRender = List.of();

	private StorageChestHighlightRenderer() {
		super("invsearch_highlight", 1536, false, false, () -> {}, () -> {});
	}

	static void collect() {
		// Clearing first means every early return below leaves nothing to draw.
		boxesToRender = List.of();
		Minecraft minecraft = Minecraft.getInstance();
		StorageRepository repository = StorageIndexerMod.repository();
		if (minecraft.player == null || minecraft.level == null || repository == null) {
			return;
		}
		StorageChestScanner.WorldScope world = StorageChestScanner.worldScope(minecraft);
		if (world == null)
			return;
		String activeDimension = minecraft.level.dimension().location().toString();
		Map<String, AABB> exactBoxes = new LinkedHashMap<>();
		Map<String, AABB> relatedBoxes = new LinkedHashMap<>();
		StorageRepository.LocatedChestTarget locatedChest = repository.activeLocatedChest();
		// A located chest takes precedence over search matches
		if (locatedChest != null) {
			// The located chest must belong to the current world key; it passes null as the
			// expected container type to the validator.
			if (locatedChest.world_key().equals(world.key())
					&& isHighlightablePosition(minecraft, repository, locatedChest.world_key(), locatedChest.dimension(), locatedChest.x(), locatedChest.y(), locatedChest.z(), null, activeDimension)) {
				AABB box = chestHighlightBox(minecraft, locatedChest.x(), locatedChest.y(), locatedChest.z());
				exactBoxes.put(boxKey(box), box);
			}
		} else {
			// Boxes are keyed by their coordinates, so two records for the halves of one double
			// chest map to the same merged box and appear once.
			StorageHighlightCache.MatchSet matches = StorageHighlightCache.matches(repository, world.key());
			addChestBoxes(minecraft, repository, matches.exact(), activeDimension, exactBoxes);
			addChestBoxes(minecraft, repository, matches.related(), activeDimension, relatedBoxes);
		}
		if (exactBoxes.isEmpty() && relatedBoxes.isEmpty())
			return;
		List<HighlightBox> highlights = new ArrayList<>();
		int customColor = repository.customHighlightColor(StorageHighlightColor.CONTAINER);
		boolean custom = repository.highlightStyle() == StorageHighlightStyle.CUSTOM;
		// Related boxes are added before exact ones, so exact outlines come later in the list. The
		// default style draws two nested outlines per box, while the custom style draws a single
		// outline in the user's colour.
		for (AABB box : relatedBoxes.values()) {
			highlights.add(new HighlightBox(box.inflate(0.018D), custom ? customColor : LOGO_GOLD, 0.95F));
			if (!custom) highlights.add(new HighlightBox(box.inflate(0.004D), LOGO_COPPER, 0.85F));
		}
		for (AABB box : exactBoxes.values()) {
			// Exact matches inflate further (0.025 and 0.006) than related ones (0.018 and 0.004),
			// so their outer outline sits slightly outside.
			highlights.add(new HighlightBox(box.inflate(0.025D), custom ? customColor : LOGO_VIOLET, 1.0F));
			if (!custom) highlights.add(new HighlightBox(box.inflate(0.006D), LOGO_ICE, 0.9F));
		}
		boxesToRender = List.copyOf(highlights);
	}

	static void render(PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 camera) {
		render(pose, buffers, camera, boxesToRender);
	}

	static List<HighlightBox> snapshot() {
		return boxesToRender;
	}

	/**
	 * A null or empty list returns before a buffer is requested. endBatch flushes these lines
	 * immediately instead of waiting for the shared batch.
	 */
	static void render(PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 camera, List<HighlightBox> highlights) {
		if (highlights == null)
			return;
		if (highlights.isEmpty())
			return;
		VertexConsumer lines = buffers.getBuffer(HIGHLIGHT_LINES);
		for (HighlightBox highlight : highlights) {
			renderBox(pose, lines, highlight.box(), camera, highlight.color(), highlight.alpha());
		}
		buffers.endBatch(HIGHLIGHT_LINES);
	}

	private static void renderBox(PoseStack pose, VertexConsumer lines, AABB box, Vec3 camera, int color, float alpha) {
		// The top alpha byte of the colour is ignored in favour of the separate alpha. For
		// example, 0xFFFFA36F gives red 1.0, green 163/255 ≈ 0.64 and blue 111/255 ≈ 0.44.
		float red = ((color >>> 16) & 255) / 255F;
		float green = ((color >>> 8) & 255) / 255F;
		float blue = (color & 255) / 255F;
		// The box is shifted by minus the camera position so it is drawn in camera-relative
		// coordinates.
		ShapeRenderer.renderLineBox(pose.last(), lines, box.move(-camera.x, -camera.y, -camera.z), red, green, blue, alpha);
	}

	private static AABB chestHighlightBox(Minecraft minecraft, StorageRepository.ChestRecord chest) {
		return chestHighlightBox(minecraft, chest.x, chest.y, chest.z);
	}

	/**
	 * Unloaded positions, non-chest blocks and single chests all fall back to a one-block box.
	 */
	private static AABB chestHighlightBox(Minecraft minecraft, int x, int y, int z) {
		BlockPos pos = new BlockPos(x, y, z);
		if (minecraft.level != null && minecraft.level.isLoaded(pos)) {
			BlockState state = minecraft.level.getBlockState(pos);
			// Double chests cover both halves
			if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
				// The connected direction points to the other half, so the box spans both blocks.
				return AABB.encapsulatingFullBlocks(pos, pos.relative(ChestBlock.getConnectedDirection(state)));
			}
		}
		return new AABB(pos);
	}

	private static void addChestBoxes(Minecraft minecraft, StorageRepository repository, List<StorageRepository.ChestRecord> chests, String activeDimension, Map<String, AABB> boxes) {
		for (StorageRepository.ChestRecord chest : chests) {
			if (!isHighlightableChest(minecraft, repository, chest, activeDimension))
				continue;
			AABB box = chestHighlightBox(minecraft, chest);
			boxes.put(boxKey(box), box);
		}
	}

	private static boolean isHighlightableChest(Minecraft minecraft, StorageRepository repository, StorageRepository.ChestRecord chest, String activeDimension) {
		return isHighlightablePosition(minecraft, repository, chest.world_key, chest.dimension, chest.x, chest.y, chest.z, chest.container_type, activeDimension);
	}

	/**
	 * The checks short-circuit, so the validator runs only for positions in the active dimension
	 * whose name lacks the "invsearch:" prefix.
	 */
	private static boolean isHighlightablePosition(Minecraft minecraft, StorageRepository repository, String worldKey, String dimension, int x, int y, int z, String expectedContainerType, String activeDimension) {
		return dimension != null
				&& dimension.equals(activeDimension)
				&& !dimension.startsWith("invsearch:")
				&& StorageKnownChestValidator.keepOrRemove(minecraft, repository, worldKey, dimension, x, y, z, expectedContainerType);
	}

	/**
	 * Equal boxes produce identical strings, which is what makes the map deduplication work.
	 */
	private static String boxKey(AABB box) {
		return box.minX + "," + box.minY + "," + box.minZ + ":" + box.maxX + "," + box.maxY + "," + box.maxZ;
	}

	/**
	 * One outline to draw: the world-space box, an RGB colour in the low 24 bits and a separate
	 * alpha.
	 */
	record HighlightBox(AABB box, int color, float alpha) {}
}
