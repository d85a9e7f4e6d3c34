/*
 * Classifies a hit on a living entity into a CombatPattern kind and works out where it landed,
 * which way it travelled and a sideways tangent. Damage tags take priority: explosion, then fall,
 * then projectile. Next comes a strike reported by the melee compatibility layer, whose geometry
 * is returned as given. After that the attacker's main-hand item decides, and anything else stays
 * a plain impact.
 */
package dev.elrerel.hematic;

import dev.elrerel.hematic.compat.melee.MeleeCompatibility;
import dev.elrerel.hematic.core.CombatPattern;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public record CombatImpact(CombatPattern.Kind kind, Vec3 origin, Vec3 direction, Vec3 tangent) {
    public static CombatImpact resolve(LivingEntity victim, DamageSource source, float damage, Vec3 epicentre) {
        return resolve(victim, source, damage, epicentre, MeleeCompatibility.resolve(victim, source));
    }

    public static CombatImpact resolve(LivingEntity victim, DamageSource source, float damage, Vec3 epicentre,
            MeleeCompatibility.Strike strike) {
        var kind = CombatPattern.Kind.IMPACT;
        var attacker = source.getEntity();
        var direct = source.getDirectEntity();
        // A melee hit is one where the damaging entity is itself the living attacker, not
        // something it fired.
        boolean melee = direct instanceof LivingEntity && direct == attacker;
        if (source.is(DamageTypeTags.IS_EXPLOSION)) kind = CombatPattern.Kind.EXPLOSION;
        else if (source.is(DamageTypeTags.IS_FALL)) kind = CombatPattern.Kind.FALL;
        else if (source.is(DamageTypeTags.IS_PROJECTILE) || direct instanceof Projectile) kind = CombatPattern.Kind.PROJECTILE;
        else if (strike != null) {
            kind = strike.kind();
            // A bare-handed strike at or above 72% of the victim's height is a punch; for a
            // 1.8-tall victim that is 1.296 above its feet.
            if (strike.weapon().isEmpty() && strike.origin().y >= victim.getY() + victim.getBbHeight() * .72)
                kind = CombatPattern.Kind.PUNCH;
            else if (kind == CombatPattern.Kind.IMPACT && damage >= 6) kind = CombatPattern.Kind.HEAVY;
            return new CombatImpact(kind, strike.origin(), strike.direction(), strike.tangent());
        } else if (melee && ((LivingEntity) direct).getMainHandItem().is(ItemTags.SWORDS)) kind = CombatPattern.Kind.SLASH;
        else if (melee && (((LivingEntity) direct).getMainHandItem().is(ItemTags.AXES) || damage >= 6)) kind = CombatPattern.Kind.HEAVY;

        Vec3 centre = victim.getBoundingBox().getCenter();
        var direction = source.getSourcePosition();
        if (kind == CombatPattern.Kind.EXPLOSION && epicentre != null) direction = epicentre;
        // The vector runs from the source position, or the explosion epicentre, to the victim's
        // centre; with neither, the victim's reversed look is used.
        direction = direction != null ? centre.subtract(direction) : victim.getLookAngle().scale(-1);
        if (kind == CombatPattern.Kind.PROJECTILE && direct != null && direct.getDeltaMovement().lengthSqr() > .0001d)
            direction = direct.getDeltaMovement();
        // Zero-length or non-finite vectors cannot be normalized meaningfully, so a fixed forward,
        // slightly raised vector is used instead.
        if (!Double.isFinite(direction.lengthSqr()) || direction.lengthSqr() < .0001d) direction = new Vec3(0, .1, 1);
        direction = direction.normalize();
        // The tangent is horizontal and perpendicular to the attacker's look: looking along +z
        // gives (1, 0, 0).
        var tangent = attacker instanceof LivingEntity a ? new Vec3(a.getLookAngle().z, 0, -a.getLookAngle().x)
                : direction.cross(new Vec3(0, 1, 0));
        // The default origin sits at 58% of the victim's height, then moves along the direction by
        // 23% of its width (0.138 for a 0.6-wide body); falls sit just above the feet pointing
        // down.
        var origin = victim.position().add(0, victim.getBbHeight() * .58, 0);
        if (kind == CombatPattern.Kind.FALL) { origin = victim.position().add(0, .06, 0); direction = new Vec3(0, -1, 0); }
        else if (kind == CombatPattern.Kind.PROJECTILE && direct != null)
            origin = GunCompatibility.intersection(victim, direct);
        else origin = origin.add(direction.scale(victim.getBbWidth() * .23));
        return new CombatImpact(kind, origin, direction, tangent);
    }
}
