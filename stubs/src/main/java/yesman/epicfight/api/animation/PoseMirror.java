// Stand-in for Epic Fight's PoseMirror: the members the mod calls, not the real class.
package yesman.epicfight.api.animation;

import java.util.HashMap;
import java.util.Map;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** Mirrors poses left for right: joint names ending _R and _L swap, and each turn is reflected. */
public final class PoseMirror {
    public static Pose mirrorPose(Pose pose) {
        Map<String, OpenMatrix4f> mirrored = new HashMap<>();
        pose.turns.forEach((joint, turn) -> mirrored.put(mirrorJointName(joint), turn.mirrored()));
        return new Pose(mirrored);
    }

    public static String mirrorJointName(String name) {
        String stem = name.substring(0, Math.max(0, name.length() - 2));
        return name.endsWith("_R") ? stem + "_L" : name.endsWith("_L") ? stem + "_R" : name;
    }

    private PoseMirror() {
    }
}
