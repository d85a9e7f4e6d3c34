/*
 * Tracks blood on swords, axes and shields as a float amount (0 to 4) in the stack's custom data,
 * with a pigment byte under a second key. stain adds blood up to the cap and records the pigment
 * when enough new blood arrives. wash removes a share per call, and load reads the amount back
 * clamped. On the server, flingAfterHit spends part of a held blade's blood as two drops handed to
 * BloodWorld, with a per-entity cooldown kept in persistent data; tick does nothing.
 */
package dev.elrerel.hematic;

import dev.elrerel.hematic.core.Ballistics;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

public final class WeaponBlood {
    private static final String KEY = "hematic_weapon_blood";

    /**
     * Shields count for staining and washing, but flingAfterHit excludes them separately.
     */
    public static boolean accepts(ItemStack stack) {
        return stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES) || stack.getItem() instanceof ShieldItem;
    }

    public static float load(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains(KEY)) {
            return 0.0F;
        }
        float value = data.getUnsafe().getFloat(KEY);
        // A stored value outside the range is clamped on read, so 5.0 reads as 4.0; NaN or
        // infinity reads as 0.
        return Float.isFinite(value) ? Math.clamp(value, 0.0F, 4.0F) : 0.0F;
    }

    public static int stage(ItemStack stack) {
        float amount = load(stack);
        // Thresholds split the 0 to 4 range into four stages; for example 0.5 gives stage 1 and
        // 1.0 gives stage 2.
        return amount < 0.02 ? 0 : amount < 0.65 ? 1 : amount < 1.8 ? 2 : 3;
    }

    private static void set(ItemStack stack, float amount) {
        CustomData.update(
            DataComponents.CUSTOM_DATA,
            stack,
            tag -> {
                // Near-empty amounts drop the key, so load then returns 0 and the stack carries no
                // leftover entry.
                if (amount < 0.002) {
                    tag.remove(KEY);
                } else {
                    tag.putFloat(KEY, amount);
                }
            }
        );
    }

    public static int pigment(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getByte(KEY + "_fluid");
    }

    public static float stain(ItemStack stack, float amount, int pigment) {
        float before = load(stack);
        float accepted = stain(stack, amount);
        // The pigment is replaced only when the new blood exceeds 35% of what was already held:
        // with 1.0 held, adding 0.3 keeps the old pigment and adding 0.4 overwrites it; on a clean
        // weapon any positive amount sets it.
        if (accepted > before * 0.35F) {
            CustomData.update(
                DataComponents.CUSTOM_DATA,
                stack,
                tag -> tag.putByte(KEY + "_fluid", (byte) pigment)
            );
        }
        return accepted;
    }

    public static float stain(ItemStack stack, float amount) {
        if (!accepts(stack) || !Float.isFinite(amount) || amount <= 0.0F) {
            return 0.0F;
        }
        float before = load(stack);
        // The total is capped at 4, so with 3.5 held and 1.0 offered only 0.5 is added; the return
        // value is what was actually taken.
        float accepted = Math.min(4.0F - before, amount);
        if (accepted > 0.0F) {
            set(stack, before + accepted);
        }
        return accepted;
    }

    public static float wash(ItemStack stack, boolean submerged) {
        float held = load(stack);
        if (held <= 0.0F || !accepts(stack)) {
            return 0.0F;
        }
        // Submerged washing removes far more per call: 1.0 held becomes 0.43 submerged or 0.854
        // otherwise; results under 0.02 snap to zero, and the removed amount is returned.
        float next = submerged ? held * 0.45F - 0.02F : held * 0.86F - 0.006F;
        if (next < 0.02F) {
            next = 0.0F;
        }
        set(stack, next);
        return held - next;
    }

    public static void tick(LivingEntity entity) {
    }

    public static void flingAfterHit(LivingEntity entity, InteractionHand hand) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        ItemStack stack = entity.getItemInHand(hand);
        float held = load(stack);
        if (held < 0.02 || !accepts(stack) || stack.getItem() instanceof ShieldItem) {
            return;
        }
        long now = level.getGameTime();
        CompoundTag data = entity.getPersistentData();
        // Allows at most one fling per entity every 8 game ticks; the stamp is written only after
        // the capacity check, so a skipped fling does not restart the cooldown.
        if (data.contains("hematic_fling_tick") && now - data.getLong("hematic_fling_tick") < 8L) {
            return;
        }
        BloodWorld world = BloodWorld.get(level);
        // Both drops must fit in the world's drop budget, or nothing is spent.
        if (world.remainingDropCapacity() < 2) {
            return;
        }
        data.putLong("hematic_fling_tick", now);

        Vec3 look = entity.getLookAngle();
        // A horizontal vector perpendicular to the look direction; the main hand offsets the
        // origin +0.22 along it and the off-hand -0.22.
        Vec3 side = new Vec3(look.z, 0.0D, -look.x);
        Vec3 origin = entity.getEyePosition()
            .add(look.scale(0.45D))
            .add(side.scale(hand == InteractionHand.MAIN_HAND ? 0.22D : -0.22D))
            .add(0.0D, -0.35D, 0.0D);

        // Spends 16% of the held blood, at most 0.18: holding 2.0 spends 0.18, holding 0.5 spends
        // 0.08; the two drops take 70% and 30% of it.
        float amount = Math.min(0.18F, held * 0.16F);
        set(stack, held - amount);

        Vec3 a = look.scale(0.20D).add(side.scale(0.07D)).add(0.0D, 0.02D, 0.0D);
        Vec3 b = look.scale(0.15D).add(side.scale(-0.04D));
        List<Ballistics.Drop> drops = List.of(
            new Ballistics.Drop(origin.x, origin.y, origin.z, a.x, a.y, a.z, amount * 0.7F),
            new Ballistics.Drop(origin.x, origin.y, origin.z, b.x, b.y, b.z, amount * 0.3F)
        );
        for (Ballistics.Drop d : drops) {
            // Read after set, which writes only the amount key, so the pigment is unchanged.
            d.pigment = (byte) pigment(stack);
        }
        world.spawn(drops, entity.getId(), origin);
    }

    private WeaponBlood() {
    }
}
