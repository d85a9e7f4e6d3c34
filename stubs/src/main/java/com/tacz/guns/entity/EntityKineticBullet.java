// Stand-in for TaCZ's EntityKineticBullet: a gun's bullet that flies straight and hits, not the real class.
package com.tacz.guns.entity;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.api.event.server.AmmoHitBlockEvent;
import com.tacz.guns.util.EntityUtil;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/** The host has no entity type for bullets; they borrow the arrow's. */
public class EntityKineticBullet extends Projectile {
    private ResourceLocation gunId;
    private float damage;
    /** The share of the shot's damage this bullet carries: one over the bullets fired together. */
    private float damageModifier = 1;

    public EntityKineticBullet(Level level) {
        super(EntityType.ARROW, level);
    }

    /** Fires the gun: its bullets leave the shooter's eye along its look, spread when there are several. */
    public static List<EntityKineticBullet> shoot(LivingEntity shooter, ResourceLocation gunId) {
        TimelessAPI.BulletData data = TimelessAPI.getCommonGunIndex(gunId).orElseThrow().getGunData().getBulletData();
        List<EntityKineticBullet> bullets = new ArrayList<>();
        RandomSource random = shooter.getRandom();
        for (int i = 0; i < data.bulletAmount(); i++) {
            EntityKineticBullet bullet = new EntityKineticBullet(shooter.level());
            bullet.setOwner(shooter);
            bullet.gunId = gunId;
            bullet.damage = data.damage();
            bullet.damageModifier = 1.0F / data.bulletAmount();
            Vec3 eye = shooter.getEyePosition();
            bullet.moveTo(eye.x, eye.y, eye.z, shooter.getYRot(), shooter.getXRot());
            Vec3 spread = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).scale(data.spread());
            bullet.setDeltaMovement(shooter.getLookAngle().add(spread).normalize().scale(data.speed()));
            shooter.level().addFreshEntity(bullet);
            bullets.add(bullet);
        }
        return bullets;
    }

    /** The damage this bullet deals at a point; it does not fall off with distance. */
    public float getDamage(Vec3 hitVec) {
        return damage * damageModifier;
    }

    /** One tick of flight: the first living entity on the path is hit, else the first block, else it moves on. */
    @Override
    public void tick() {
        baseTick();
        if (level().isClientSide) return;
        Vec3 start = position(), end = start.add(getDeltaMovement());
        BlockHitResult block = level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        EntityUtil.EntityResult hit = EntityUtil.findEntityOnPath(this, start, end);
        if (hit != null) onHitEntity(hit, start, end);
        else if (block.getType() != HitResult.Type.MISS) NeoForge.EVENT_BUS.post(new AmmoHitBlockEvent(this, block));
        else if (tickCount < 100) {
            // Unlike the real bullet, this stub adds no gravity or drag, so the velocity set when
            // shooting never changes in flight.
            setPos(end);
            return;
        }
        discard();
    }

    /** Posts EntityHurtByGunEvent.Pre and, unless it is cancelled, hurts the entity with the event's source. */
    protected void onHitEntity(EntityHitResult result, Vec3 startVec, Vec3 endVec) {
        if (!(result.getEntity() instanceof LivingEntity target)) return;
        boolean head = result instanceof EntityUtil.EntityResult hit && hit.isHeadshot();
        var event = new EntityHurtByGunEvent.Pre(this, target, getOwner(), gunId, getDamage(result.getLocation()), head);
        // The whole base amount goes through the armour-stopped source. The real bullet also
        // splits off an armour-piercing part and multiplies damage on a headshot.
        if (!NeoForge.EVENT_BUS.post(event).isCanceled())
            target.hurt(event.getDamageSource(EntityHurtByGunEvent.GunDamageSourcePart.NON_ARMOR_PIERCING), event.getBaseAmount());
    }
}
