// Stand-in for Minecraft's Projectile: a flying entity with an owner, not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    /** Sends the projectile along a direction at a speed, as a bow or a thrower does. */
    public void shoot(double x, double y, double z, float speed, float inaccuracy) {
        // This stub ignores inaccuracy, unlike Minecraft, which adds random spread scaled by it.
        setDeltaMovement(new net.minecraft.world.phys.Vec3(x, y, z).normalize().scale(speed));
    }
}
