/*
 * Helpers for camera-space highlight drawing: viewPose seeds a PoseStack with a model-view matrix,
 * and cameraRelative shifts a world box by the negated camera position.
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
        var pose = new PoseStack();
        pose.mulPose(modelView);
        return pose;
    }

    static AABB cameraRelative(AABB worldBox, Vec3 camera) {
        return worldBox.move(-camera.x, -camera.y, -camera.z);
    }
}
