// Stand-in for Epic Fight's Joint: the members the mod calls, not the real class.
package yesman.epicfight.api.animation;

import net.minecraft.world.phys.Vec3;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** A bone of an armature, set at an offset from its parent and turned by a pose. */
public final class Joint {
    private final String name;
    private final Joint parent;
    private final Vec3 offset;

    public Joint(String name, Joint parent, Vec3 offset) {
        this.name = name;
        this.parent = parent;
        this.offset = offset;
    }

    public String getName() {
        return name;
    }

    public Joint getParent() {
        return parent;
    }

    /** From this joint's frame to its parent's in the pose: the offset, then the pose's turn. */
    public OpenMatrix4f toParent(Pose pose) {
        return OpenMatrix4f.translation(offset).mul(pose.get(name));
    }
}
