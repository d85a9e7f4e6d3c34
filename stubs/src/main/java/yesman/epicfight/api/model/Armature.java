// Stand-in for Epic Fight's Armature: the members the mod calls, not the real class.
package yesman.epicfight.api.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.phys.Vec3;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * A tree of joints in model space: metres from the feet, facing -z, with the right side at +x.
 * An entity's model matrix turns it to the entity's yaw.
 */
public class Armature {
    /** A biped cut to what a swing moves: the chest, and each arm with a tool joint at the hand. */
    public static final Armature BIPED = biped();

    private final Joint rootJoint;
    private final Map<String, Joint> joints = new HashMap<>();

    public Armature(Joint rootJoint, Joint... others) {
        this.rootJoint = rootJoint;
        joints.put(rootJoint.getName(), rootJoint);
        for (Joint joint : others) joints.put(joint.getName(), joint);
    }

    /** The joint of that name, or null. */
    public Joint searchJointByName(String name) {
        return joints.get(name);
    }

    /** From the joint's frame to model space in the pose: each link's transform from the root down. */
    public OpenMatrix4f getBoundTransformFor(Pose pose, Joint joint) {
        OpenMatrix4f bound = joint.toParent(pose);
        for (Joint up = joint.getParent(); up != null; up = up.getParent()) bound.mulFront(up.toParent(pose));
        return bound;
    }

    private static Armature biped() {
        Joint root = new Joint("Root", null, Vec3.ZERO);
        Joint chest = new Joint("Chest", root, new Vec3(0, 1.4, 0));
        Joint armR = new Joint("Arm_R", chest, new Vec3(0.375, 0, 0));
        Joint armL = new Joint("Arm_L", chest, new Vec3(-0.375, 0, 0));
        return new Armature(root, chest, armR, new Joint("Tool_R", armR, new Vec3(0, -0.7, 0)),
                armL, new Joint("Tool_L", armL, new Vec3(0, -0.7, 0)));
    }
}
