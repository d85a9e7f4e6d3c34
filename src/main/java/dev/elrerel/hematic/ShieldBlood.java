package dev.elrerel.hematic;

import dev.elrerel.hematic.compat.melee.MeleeCompatibility;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Shield box in front of a blocking entity, so spray hitting it lands on the shield
 *    instead of the body.*/
public final class ShieldBlood {
    /** The blocking stack and where the spray segment met the shield plane.*/
    public record Contact(ItemStack stack, Vec3 point) {
    }

    /**
     * Returns null when nothing is being blocked, the look is near vertical, or the segment misses
     * the shield box.
     */
    public static Contact clip(LivingEntity entity, Vec3 from, Vec3 to) {
        ItemStack stack = MeleeCompatibility.blockingStack(entity);
        if (stack.isEmpty()) return null;
        Vec3 look = entity.getLookAngle();
        Vec3 front = new Vec3(look.x, 0d, look.z).normalize();
        // Looking straight up or down leaves no horizontal direction, and the normalized vector is
        // then zero.
        if (front.lengthSqr() < 0.5d) return null;
        Vec3 side = new Vec3(-front.z, 0d, front.x);
        // The shield is on the left when the off hand is used with a right main arm, or the main
        // hand with a left main arm.
        boolean left = (entity.getUsedItemHand() == InteractionHand.OFF_HAND)
                ^ (entity.getMainArm() == HumanoidArm.LEFT);
        // Scales from a 1.8-block-tall body, clamped to 0.6–2. A 0.9 height gives 0.5, which is
        // raised to 0.6.
        double size = Math.max(0.6d, Math.min(2d, entity.getBbHeight() / 1.8d));
        Vec3 anchor = entity.position().add(0d, entity.getBbHeight() * 0.6d, 0d)
                .add(front.scale(0.38d * size)).add(side.scale((left ? -0.19d : 0.19d) * size));
        double start = from.subtract(anchor).dot(front);
        double finish = to.subtract(anchor).dot(front);
        // Only segments crossing the shield plane from the front count.
        if (start < 0d || finish >= start || finish > 0d) return null;
        // The crossing fraction is start / (start - finish). For example, start 0.3 and finish
        // -0.1 give 0.75 along the segment.
        Vec3 at = from.lerp(to, start / (start - finish));
        Vec3 offset = at.subtract(anchor);
        // The box has a half-width of 0.38·size and a half-height of 0.53·size around the anchor.
        if (Math.abs(offset.dot(side)) > 0.38d * size || Math.abs(offset.y) > 0.53d * size) return null;
        return new Contact(stack, at);
    }

    private ShieldBlood() {
    }
}
