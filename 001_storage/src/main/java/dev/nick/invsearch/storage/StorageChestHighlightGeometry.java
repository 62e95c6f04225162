package dev.nick.invsearch.storage;

import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_4587;

import org.joml.Matrix4f;

final class StorageChestHighlightGeometry {
	private StorageChestHighlightGeometry() {
	}

	/**
	 * The new pose starts from identity, and modelView is multiplied into it.
	 */
	static class_4587 viewPose(Matrix4f modelView) {
		class_4587 pose = new class_4587();
		pose.method_34425(modelView);
		return pose;
	}

	/**
	 * Moves the box into camera-relative space. With the camera at (10, 64, -5), a box spanning x
	 * 10..11 becomes 0..1.
	 */
	static class_238 cameraRelative(class_238 worldBox, class_243 camera) {
		return worldBox.method_989(-camera.field_1352, -camera.field_1351, -camera.field_1350);
	}
}
