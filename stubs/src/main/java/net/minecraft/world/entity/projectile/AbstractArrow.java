// Stand-in for Minecraft's AbstractArrow: flies, hits the first block or entity on its path, and sticks.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private byte pierceLevel;
    private boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    public void setBaseDamage(double damage) {
        baseDamage = damage;
    }

    public byte getPierceLevel() {
        return pierceLevel;
    }

    /**
     * Moves along its motion; the first thing on the path (a living entity before a block) is hit,
     * after NeoForge's ProjectileImpactEvent, unless that event is cancelled.
     */
    @Override
    public void tick() {
        baseTick();
        if (inGround || level().isClientSide) return;
        Vec3 from = position(), to = from.add(getDeltaMovement());
        BlockHitResult block = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS) to = block.getLocation();
        HitResult hit = block.getType() == HitResult.Type.MISS ? null : block;
        double nearest = Double.MAX_VALUE;
        // Only living entities are candidates here, unlike Minecraft's arrow, which can also hit
        // other pickable entities such as boats or end crystals.
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(1),
                e -> e.isAlive() && (e != getOwner() || tickCount > 5))) {
            var point = target.getBoundingBox().inflate(0.3).clip(from, to);
            if (point.isPresent() && from.distanceToSqr(point.get()) < nearest) {
                nearest = from.distanceToSqr(point.get());
                hit = new EntityHitResult(target, point.get());
            }
        }
        if (hit != null && !NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) {
            if (hit instanceof EntityHitResult e) onHitEntity(e);
            else onHitBlock((BlockHitResult) hit);
            return;
        }
        setPos(to);
        // Drag is always 0.99 here, unlike Minecraft, which slows an arrow in water to 0.6 per
        // tick.
        setDeltaMovement(getDeltaMovement().scale(0.99).add(0, -gravity(), 0));
    }

    /** Deals speed × base damage; a living target that took it keeps the arrow (its arrow count rises). */
    protected void onHitEntity(EntityHitResult hit) {
        Entity owner = getOwner();
        DamageSource source = new DamageSource(DamageTypes.holder(this instanceof ThrownTrident ? DamageTypes.TRIDENT : DamageTypes.ARROW),
                this, owner == null ? this : owner);
        // There is no critical bonus here, unlike Minecraft, which adds a random extra below half
        // the damage plus 2 for a critical arrow.
        float damage = (float) Math.ceil(Math.clamp(getDeltaMovement().length() * baseDamage, 0, Integer.MAX_VALUE));
        if (hit.getEntity() instanceof LivingEntity target && target.hurt(source, damage)) {
            if (pierceLevel == 0 && !(this instanceof ThrownTrident)) target.setArrowCount(target.getArrowCount() + 1);
            // A trident is discarded here too, unlike Minecraft, where a trident bounces back off
            // its target and stays in the world.
            discard();
        } else setDeltaMovement(getDeltaMovement().scale(-0.1));
    }

    protected void onHitBlock(BlockHitResult hit) {
        setPos(hit.getLocation().subtract(getDeltaMovement().normalize().scale(0.05)));
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
    }

    @Override
    protected double gravity() {
        return 0.05;
    }
}
