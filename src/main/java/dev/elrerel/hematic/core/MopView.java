package dev.elrerel.hematic.core;

import net.minecraft.world.phys.Vec3;

/** Turns a screen position into a view ray for a 58° vertical field of view. */
public final class MopView {
    public static final double FOV = 58.0;

    public static Vec3 ray(Vec3 look, Vec3 left, Vec3 up, double x, double y,
                           int width, int height, double aspect) {
        double tangent = Math.tan(Math.toRadians(FOV) * 0.5);
        // Screen x = 0 maps to +left and the centre to look; tan(29°) ≈ .554 scales the edges.
        // Width or height below 1 counts as 1.
        double fx = (1 - 2 * x / Math.max(1, width)) * tangent * aspect;
        double fy = (1 - 2 * y / Math.max(1, height)) * tangent;
        return look.add(left.scale(fx)).add(up.scale(fy)).normalize();
    }

    private MopView() {}
}
