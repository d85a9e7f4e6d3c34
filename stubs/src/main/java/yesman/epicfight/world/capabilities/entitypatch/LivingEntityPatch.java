// Stand-in for Epic Fight's LivingEntityPatch: the members the mod calls, not the real class.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.collider.Collider;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.damagesource.EpicFightDamageSource;

/** A living entity's patch: a biped armature, its animator, and the attacks it deals. */
public class LivingEntityPatch<T extends LivingEntity> extends EntityPatch<T> {
    private final Animator animator = new Animator();

    public LivingEntityPatch(T original) {
        super(original);
    }

    public Animator getAnimator() {
        return animator;
    }

    public Armature getArmature() {
        // Every entity gets this one biped, whereas the public patch gives the armature of the
        // entity's own model.
        return Armature.BIPED;
    }

    /** Model space to the world's axes: turned to the entity's yaw at the partial tick. */
    public OpenMatrix4f getModelMatrix(float partialTicks) {
        return OpenMatrix4f.rotation(new Vec3(0, 1, 0), -Mth.rotLerp(partialTicks, original.yRotO, original.getYRot()));
    }

    /** A left-handed entity plays its animations mirrored. */
    public boolean isMirrorMode() {
        return original.getMainArm() == HumanoidArm.LEFT;
    }

    /** The collider of what the hand holds: a blade's centre 0.5 past the grip, or the fist. */
    public Collider getColliderMatching(InteractionHand hand) {
        // Only whether the hand is empty counts here, whereas the public patch takes the collider
        // from the held item's weapon capability.
        return new Collider(original.getItemInHand(hand).isEmpty() ? Vec3.ZERO : new Vec3(0, -0.5, 0));
    }

    /** Starts the animation from its beginning; the transition time is not modelled. */
    public void playAnimationSynchronized(AssetAccessor<?> animation, float transitionTime) {
        animator.playAnimation(animation);
    }

    /** The source a hit of the animation deals, with the item of the hand it strikes with. */
    public EpicFightDamageSource getDamageSource(AnimationManager.AnimationAccessor<?> animation, InteractionHand hand) {
        var type = DamageTypes.holder(original instanceof Player ? DamageTypes.PLAYER_ATTACK : DamageTypes.MOB_ATTACK);
        return new EpicFightDamageSource(type, original, original.getItemInHand(hand), animation);
    }
}
