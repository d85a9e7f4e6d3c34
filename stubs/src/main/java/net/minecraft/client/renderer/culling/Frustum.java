// Stand-in for Minecraft's Frustum: what the camera can see, as a cone around its look with the game's field of view.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Frustum {
    /** Half the diagonal field of view of a 70° vertical, 16:9 view. */
    private static final double HALF_ANGLE = Math.toRadians(56);
    private final Vec3 eye;
    private final Vec3 look;

    public Frustum(Vec3 eye, Vec3 look) {
        this.eye = eye;
        this.look = look.normalize();
    }

    /**
     * The box is tested as a bounding sphere against the cone, which is looser than the game's
     * plane test and culls less.
     */
    public boolean isVisible(AABB box) {
        if (box.inflate(1.0E-4).contains(eye)) return true;
        Vec3 to = box.getCenter().subtract(eye);
        double distance = to.length();
        double radius = new Vec3(box.getXsize(), box.getYsize(), box.getZsize()).length() / 2;
        double spread = Math.asin(Math.min(1, radius / distance));
        return Math.acos(Math.clamp(to.dot(look) / distance, -1, 1)) <= HALF_ANGLE + spread;
    }
}
