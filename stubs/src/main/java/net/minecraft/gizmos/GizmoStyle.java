// Stand-in (stubs/) for the game's GizmoStyle: stroke colour and width, fill colour.
package net.minecraft.gizmos;

public record GizmoStyle(int stroke, float strokeWidth, int fill) {
    public static GizmoStyle stroke(int argbColor, float width) {
        return new GizmoStyle(argbColor, width, 0);
    }
}
