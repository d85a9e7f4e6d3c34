/*
 * Maps a pointer offset from the menu centre to one of eight 45° slots, and builds the four
 * corners of a ring sector, in drawing order, for a slot.
 */
package dev.elrerel.hematic.core;

/** Geometry of an eight-slot radial menu; slots are counted from the negative x axis. */
public final class RadialMenu {
    public static int index(double x, double y, double outerRadius) {
        double distance = Math.hypot(x, y);
        // An offset inside 40% of the radius, or more than 7 beyond it, selects nothing; (10,0)
        // with radius 50 gives -1.
        return distance < outerRadius * 0.4 || distance > outerRadius + 7 ? -1 : index(x, y);
    }

    public static int index(double x, double y) {
        double angle = Math.atan2(y, x) + Math.PI;
        // Shifting atan2 by π gives 0 to 2π, and the double modulo folds exactly 2π back to slot
        // 0.
        return ((int) Math.floor(angle / (Math.PI / 4)) % 8 + 8) % 8;
    }

    public static double angle(int slot) {
        return Math.PI + (slot + 0.5) * Math.PI / 4;
    }

    public static float[][] quad(double cx, double cy, double inner, double outer, double start, double end) {
        return new float[][]{
            {(float) (cx + Math.cos(start) * inner), (float) (cy + Math.sin(start) * inner)},
            {(float) (cx + Math.cos(end) * inner), (float) (cy + Math.sin(end) * inner)},
            {(float) (cx + Math.cos(end) * outer), (float) (cy + Math.sin(end) * outer)},
            {(float) (cx + Math.cos(start) * outer), (float) (cy + Math.sin(start) * outer)},
        };
    }

    private RadialMenu() {}
}
