// Stand-in for Epic Fight's AttackAnimation: the members the mod calls, not the real class.
package yesman.epicfight.api.animation.types;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.collider.Collider;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** An attack: joints turning over its length in seconds, and phases that strike with colliders. */
public class AttackAnimation {
    private final float totalTime;
    private final Map<String, Turn> turns;
    private final Phase[] phases;

    public AttackAnimation(float totalTime, Map<String, Turn> turns, Phase... phases) {
        this.totalTime = totalTime;
        this.turns = turns;
        this.phases = phases;
    }

    /** A joint turning about an axis from one angle to the other, evenly over the animation. */
    public record Turn(Vec3 axis, float fromDegrees, float toDegrees) {
    }

    /** The phase whose window holds the time, or null. */
    public Phase getPhaseByTime(float time) {
        for (Phase phase : phases) if (time >= phase.start && time <= phase.end) return phase;
        return null;
    }

    /** The pose at a time, held at the ends; the time is exact, so partialTicks adds nothing. */
    public Pose getPoseByTime(LivingEntityPatch<?> patch, float time, float partialTicks) {
        float progress = Math.clamp(time / totalTime, 0.0F, 1.0F);
        Map<String, OpenMatrix4f> pose = new HashMap<>();
        turns.forEach((joint, turn) ->
                pose.put(joint, OpenMatrix4f.rotation(turn.axis, Mth.lerp(progress, turn.fromDegrees, turn.toDegrees))));
        return new Pose(pose);
    }

    /** A stretch of the attack that hits, from start to end seconds, with one hand's colliders. */
    public static class Phase {
        private final float start;
        private final float end;
        private final InteractionHand hand;
        private final JointColliderPair[] colliders;

        public Phase(float start, float end, InteractionHand hand, JointColliderPair... colliders) {
            this.start = start;
            this.end = end;
            this.hand = hand;
            this.colliders = colliders;
        }

        public InteractionHand effectiveHand(LivingEntityPatch<?> patch) {
            return hand;
        }

        public JointColliderPair[] getColliders() {
            return colliders;
        }
    }

    /** A joint and the collider it carries, read as a pair: first the joint, second the collider. */
    public static class JointColliderPair {
        private final Joint joint;
        private final Collider collider;

        public JointColliderPair(Joint joint, Collider collider) {
            this.joint = joint;
            this.collider = collider;
        }

        public Object getFirst() {
            return joint;
        }

        public Object getSecond() {
            return collider;
        }
    }
}
