// Stand-in (stubs/) for the game's pose stack: only the members this project calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
    private final Matrix4f pose = new Matrix4f();

    public void mulPose(Matrix4f matrix) {
        pose.mul(matrix);
    }
}
