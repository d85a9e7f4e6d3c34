// Stand-in for Superb Warfare's FastThrowableProjectile: a launched projectile that falls as it flies, not the real class.
package com.atsuishio.superbwarfare.entity.projectile;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Hits whatever its 0.3-block margin touches, and hurts with no hit event: the damage type alone tells of it. */
public class FastThrowableProjectile extends ProjectileEntity {
    public FastThrowableProjectile(Level level) {
        super(level);
    }

    public static List<FastThrowableProjectile> launch(LivingEntity shooter, ResourceLocation gunId) {
        return fire(shooter, gunId, FastThrowableProjectile::new);
    }

    @Override
    protected double gravity() {
        return 0.03;
    }

    @Override
    protected EntityResult getHitResult(Entity target, Vec3 from, Vec3 to) {
        return target.getBoundingBox().inflate(0.3).clip(from, to)
                .map(point -> new EntityResult(target, point, point.y > target.getEyePosition().y - 0.2))
                .orElse(null);
    }

    @Override
    protected void onHitEntity(EntityResult hit) {
        hurt(hit);
    }
}
