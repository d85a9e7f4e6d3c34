// Stand-in for Superb Warfare's ProjectileHitEvent: a projectile hitting an entity or a block, not the real class.
package com.atsuishio.superbwarfare.api.event;

import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ProjectileHitEvent extends Event {
    private final ProjectileEntity projectile;
    private final Vec3 hitVec;

    protected ProjectileHitEvent(ProjectileEntity projectile, Vec3 hitVec) {
        this.projectile = projectile;
        this.hitVec = hitVec;
    }

    public ProjectileEntity getProjectile() {
        return projectile;
    }

    public Vec3 getHitVec() {
        return hitVec;
    }

    /** Posted before the projectile hurts the entity; cancelled, it does not. */
    public static class HitEntity extends ProjectileHitEvent implements ICancellableEvent {
        private final Entity target;
        private final boolean headshot;

        public HitEntity(ProjectileEntity projectile, Entity target, Vec3 hitVec, boolean headshot) {
            super(projectile, hitVec);
            this.target = target;
            this.headshot = headshot;
        }

        public Entity getTarget() {
            return target;
        }

        public boolean isHeadshot() {
            return headshot;
        }

        public Entity getOwner() {
            return getProjectile().getShooter();
        }
    }

    public static class HitBlock extends ProjectileHitEvent {
        private final BlockPos pos;
        private final Direction face;

        public HitBlock(ProjectileEntity projectile, BlockPos pos, Direction face, Vec3 hitVec) {
            super(projectile, hitVec);
            this.pos = pos;
            this.face = face;
        }

        public BlockPos getPos() {
            return pos;
        }

        public Direction getFace() {
            return face;
        }
    }
}
