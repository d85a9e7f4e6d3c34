// Stand-in for Epic Fight's Pose: the members the mod calls, not the real class.
package yesman.epicfight.api.animation;

import java.util.Map;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** How far each joint is turned at one moment, by joint name. */
public final class Pose {
    final Map<String, OpenMatrix4f> turns;

    public Pose(Map<String, OpenMatrix4f> turns) {
        this.turns = turns;
    }

    /** The joint's turn; a joint the pose does not move keeps its bound orientation. */
    public OpenMatrix4f get(String joint) {
        return turns.getOrDefault(joint, new OpenMatrix4f());
    }
}
