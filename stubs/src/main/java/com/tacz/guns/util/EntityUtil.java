// Stand-in for TaCZ's EntityUtil: what a bullet's path meets, not the real class.
package com.tacz.guns.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class EntityUtil {
    private EntityUtil() {
    }

    /** The first living entity on the bullet's path from start to end, other than its shooter; null when none. */
    public static EntityResult findEntityOnPath(Projectile bullet, Vec3 start, Vec3 end) {
        EntityResult first = null;
        for (LivingEntity target : bullet.level().getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(1),
                e -> e.isAlive() && e != bullet.getOwner())) {
            EntityResult hit = getHitResult(bullet, target, start, end);
            if (hit != null && (first == null || start.distanceToSqr(hit.getHitPos()) < start.distanceToSqr(first.getHitPos())))
                first = hit;
        }
        return first;
    }

    /**
     * Where the path enters the target's box, or null when it misses; a hit above the eyes less
     * 0.2 blocks is a headshot.
     */
    protected static EntityResult getHitResult(Projectile bullet, Entity target, Vec3 start, Vec3 end) {
        return target.getBoundingBox().clip(start, end)
                .map(point -> new EntityResult(target, point, point.y > target.getEyePosition().y - 0.2))
                .orElse(null);
    }

    public static class EntityResult extends EntityHitResult {
        private final boolean headshot;

        public EntityResult(Entity entity, Vec3 hitPos, boolean headshot) {
            super(entity, hitPos);
            this.headshot = headshot;
        }

        public Vec3 getHitPos() {
            return getLocation();
        }

        public boolean isHeadshot() {
            return headshot;
        }
    }
}
