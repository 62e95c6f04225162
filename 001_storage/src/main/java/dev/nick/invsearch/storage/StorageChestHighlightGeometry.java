/*
 * Helpers for drawing highlight boxes: one wraps a model-view matrix in a new PoseStack, the other
 * moves a world-space box into camera-relative coordinates.
 */
package dev.nick.invsearch.storage;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class StorageChestHighlightGeometry {
	private StorageChestHighlightGeometry() {
	}

	static PoseStack viewPose(Matrix4f modelView) {
		PoseStack pose = new PoseStack();
		pose.mulPose(modelView);
		return pose;
	}

	static AABB cameraRelative(AABB worldBox, Vec3 camera) {
		// Subtracts the camera position, so a box at x 100 seen from camera x 98 starts at x 2.
		return worldBox.move(-camera.x, -camera.y, -camera.z);
	}
}
