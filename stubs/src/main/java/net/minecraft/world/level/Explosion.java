// Stand-in for Minecraft's Explosion: hurts the living entities around its centre, less with distance; breaks no blocks.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
    }

    public Vec3 center() {
        return center;
    }

    public float radius() {
        return radius;
    }

    /**
     * Finds the entities within twice the radius, lets NeoForge's ExplosionEvent.Detonate see
     * them, then deals up to 8 × radius damage, falling to none at twice the radius.
     */
    public void explode() {
        double reach = radius * 2.0;
        List<Entity> hit = level.getEntities(source, AABB.ofSize(center, reach * 2, reach * 2, reach * 2),
                e -> e.getBoundingBox().getCenter().distanceTo(center) < reach);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, hit));
        DamageSource damage = new DamageSource(DamageTypes.holder(source == null ? DamageTypes.EXPLOSION : DamageTypes.PLAYER_EXPLOSION),
                source, source, center);
        for (Entity e : hit) {
            // Damage falls off in a straight line, with no check for blocks in between and no
            // knockback. Minecraft scales damage by how much of the entity the blast can see, and
            // pushes entities away.
            double closeness = 1.0 - e.getBoundingBox().getCenter().distanceTo(center) / reach;
            if (e instanceof LivingEntity living && closeness > 0) living.hurt(damage, (float) (closeness * 8.0 * radius));
        }
    }
}
