// Stand-in for Superb Warfare's ProjectileEntity: a gun's projectile that flies straight and hits, not the real class.
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.api.event.ProjectileHitEvent;
import com.atsuishio.superbwarfare.data.gun.GunData;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/** The host has no entity type for projectiles of mods; they borrow the arrow's. */
public class ProjectileEntity extends Projectile {
    public static final ResourceKey<DamageType> GUNFIRE = DamageTypes.register(
            ResourceLocation.fromNamespaceAndPath("superbwarfare", "gunfire"), "gunfire");
    public static final ResourceKey<DamageType> GUNFIRE_HEADSHOT = DamageTypes.register(
            ResourceLocation.fromNamespaceAndPath("superbwarfare", "gunfire_headshot"), "gunfire_headshot");
    private float damage;
    private String gunItemId = "";

    public ProjectileEntity(Level level) {
        super(EntityType.ARROW, level);
    }

    /** Fires the gun: its projectiles leave the shooter's eye along its look, spread when there are several. */
    public static List<ProjectileEntity> shoot(LivingEntity shooter, ResourceLocation gunId) {
        return fire(shooter, gunId, ProjectileEntity::new);
    }

    protected static <T extends ProjectileEntity> List<T> fire(LivingEntity shooter, ResourceLocation gunId, Function<Level, T> factory) {
        Item gun = GunData.item(gunId);
        GunData data = GunData.from(new ItemStack(gun));
        List<T> projectiles = new ArrayList<>();
        RandomSource random = shooter.getRandom();
        for (int i = 0; i < data.projectileAmount(); i++) {
            T projectile = factory.apply(shooter.level());
            projectile.setOwner(shooter);
            ((ProjectileEntity) projectile).damage = data.damage();
            ((ProjectileEntity) projectile).gunItemId = gun.getDescriptionId();
            Vec3 eye = shooter.getEyePosition();
            projectile.moveTo(eye.x, eye.y, eye.z, shooter.getYRot(), shooter.getXRot());
            Vec3 spread = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).scale(data.spread());
            projectile.setDeltaMovement(shooter.getLookAngle().add(spread).normalize().scale(data.velocity()));
            shooter.level().addFreshEntity(projectile);
            projectiles.add(projectile);
        }
        return projectiles;
    }

    public float getDamage() {
        return damage;
    }

    /** The description id of the gun that fired it, "item.namespace.path". */
    public String getGunItemId() {
        return gunItemId;
    }

    public Entity getShooter() {
        return getOwner();
    }

    /** One tick of flight: the first living entity on the path is hit, else the first block, else it moves on. */
    @Override
    public void tick() {
        baseTick();
        if (level().isClientSide) return;
        Vec3 from = position(), to = from.add(getDeltaMovement());
        BlockHitResult block = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS) to = block.getLocation();
        EntityResult first = null;
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(1),
                e -> e.isAlive() && e != getShooter())) {
            EntityResult hit = getHitResult(target, from, to);
            if (hit != null && (first == null || from.distanceToSqr(hit.getHitVec()) < from.distanceToSqr(first.getHitVec())))
                first = hit;
        }
        if (first != null) onHitEntity(first);
        else if (block.getType() != HitResult.Type.MISS)
            NeoForge.EVENT_BUS.post(new ProjectileHitEvent.HitBlock(this, block.getBlockPos(), block.getDirection(), block.getLocation()));
        else if (tickCount < 100) {
            setPos(to);
            setDeltaMovement(getDeltaMovement().add(0, -gravity(), 0));
            return;
        }
        discard();
    }

    @Override
    protected double gravity() {
        return 0;
    }

    /**
     * Where the path from..to enters the target's box, or null when it misses; a hit above the eyes
     * less 0.2 blocks is a headshot.
     */
    protected EntityResult getHitResult(Entity target, Vec3 from, Vec3 to) {
        return target.getBoundingBox().clip(from, to)
                .map(point -> new EntityResult(target, point, point.y > target.getEyePosition().y - 0.2))
                .orElse(null);
    }

    /** Posts ProjectileHitEvent.HitEntity and, unless it is cancelled, hurts the entity. */
    protected void onHitEntity(EntityResult hit) {
        if (!NeoForge.EVENT_BUS.post(new ProjectileHitEvent.HitEntity(this, hit.getEntity(), hit.getHitVec(), hit.isHeadshot())).isCanceled())
            hurt(hit);
    }

    /** Gunfire damage, or gunfire_headshot on a headshot, dealt by this projectile for its shooter. */
    protected void hurt(EntityResult hit) {
        if (hit.getEntity() instanceof LivingEntity target)
            target.hurt(new DamageSource(DamageTypes.holder(hit.isHeadshot() ? GUNFIRE_HEADSHOT : GUNFIRE), this, getShooter()), damage);
    }

    public static class EntityResult {
        private final Entity entity;
        private final Vec3 hitVec;
        private final boolean headshot;

        public EntityResult(Entity entity, Vec3 hitVec, boolean headshot) {
            this.entity = entity;
            this.hitVec = hitVec;
            this.headshot = headshot;
        }

        public Entity getEntity() {
            return entity;
        }

        public Vec3 getHitVec() {
            return hitVec;
        }

        public boolean isHeadshot() {
            return headshot;
        }
    }
}
