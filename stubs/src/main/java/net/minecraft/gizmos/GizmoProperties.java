// Stand-in (stubs/) for the game's GizmoProperties: settings of one emitted gizmo.
package net.minecraft.gizmos;

public interface GizmoProperties {
    GizmoProperties setAlwaysOnTop();
}
