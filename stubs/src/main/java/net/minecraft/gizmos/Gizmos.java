// Stand-in (stubs/) for the game's Gizmos (debug shapes drawn in the world): records every box, line and point emitted.
package net.minecraft.gizmos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the game, nothing is drawn: each cuboid, line and point is only appended to a static list
 * that grows until clear() is called, and setAlwaysOnTop just sets a flag shown by toString.
 */
public final class Gizmos {
    private static final List<Emitted> EMITTED = new ArrayList<>();

    private Gizmos() {
    }

    public static GizmoProperties cuboid(AABB box, GizmoStyle style) {
        return add(new Emitted("cuboid", box, null, null, style.stroke(), style.strokeWidth()));
    }

    public static GizmoProperties line(Vec3 from, Vec3 to, int argbColor, float width) {
        return add(new Emitted("line", null, from, to, argbColor, width));
    }

    public static GizmoProperties point(Vec3 at, int argbColor, float size) {
        return add(new Emitted("point", null, at, null, argbColor, size));
    }

    private static synchronized Emitted add(Emitted emitted) {
        EMITTED.add(emitted);
        return emitted;
    }

    /** Stand-in: everything emitted since the last clear. */
    public static synchronized List<Emitted> emitted() {
        return new ArrayList<>(EMITTED);
    }

    /** Stand-in: forgets the records (the launcher clears them before each frame). */
    public static synchronized void clear() {
        EMITTED.clear();
    }

    /** One emitted gizmo: a cuboid (box), a line (from, to) or a point (from), with colour and width. */
    public static final class Emitted implements GizmoProperties {
        public final String kind;
        public final AABB box;
        public final Vec3 from;
        public final Vec3 to;
        public final int color;
        public final float width;
        private volatile boolean alwaysOnTop;

        Emitted(String kind, AABB box, Vec3 from, Vec3 to, int color, float width) {
            this.kind = kind;
            this.box = box;
            this.from = from;
            this.to = to;
            this.color = color;
            this.width = width;
        }

        @Override
        public GizmoProperties setAlwaysOnTop() {
            alwaysOnTop = true;
            return this;
        }

        @Override
        public String toString() {
            String where = box != null ? box.toString() : to != null ? from + " -> " + to : String.valueOf(from);
            return kind + " " + where + String.format(" color=#%08X width=%s", color, width) + (alwaysOnTop ? " on-top" : "");
        }
    }
}
