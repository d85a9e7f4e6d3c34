// Stand-in for Epic Fight's Collider: the members the mod calls, not the real class.
package yesman.epicfight.api.collider;

import net.minecraft.world.phys.Vec3;

/** A hit volume carried by a joint. */
public class Collider {
    /** The centre, in the frame of the joint that carries it. */
    protected final Vec3 modelCenter;

    public Collider(Vec3 modelCenter) {
        this.modelCenter = modelCenter;
    }
}
