/*
 * Forwards calls to SableBlood only when the ragdoll mod is loaded, so the ragdoll classes are
 * reached only in that case. Without the mod, each call does nothing or returns false, null or the
 * impact it was given.
 */
package dev.elrerel.hematic.compat;

import dev.elrerel.hematic.CombatImpact;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

public final class SableCompatibility {
    /**
     * Evaluated once when the class initializes.
     */
    public static final boolean LOADED = ModList.get().isLoaded("sable_player_ragdoll");

    /**
     * block is the part's position in plot coordinates, body is its sub-level UUID, and local is a
     * point in that plot space.
     */
    public record Anchor(BlockPos block, UUID body, Vec3 local) {}
    private SableCompatibility() {}

    public static void tick(ServerLevel level) { if (LOADED) SableBlood.tick(level); }
    public static void unload(ServerLevel level) { if (LOADED) SableBlood.unload(level); }
    public static boolean deposit(ServerLevel level, BlockHitResult hit, float amount, int pigment) { return LOADED && SableBlood.deposit(level, hit, amount, pigment); }
    public static boolean active(ServerLevel level, UUID owner) { return LOADED && SableBlood.active(level, owner); }
    /**
     * True when the block is a ragdoll part belonging to owner.
     */
    public static boolean owns(BlockEntity block, UUID owner) { return LOADED && block != null && owner.equals(SableBlood.owner(block)); }
    public static void filter(ClipContext context, UUID owner) { if (LOADED && owner != null) SableBlood.filter(context, owner); }
    public static void projectile(Entity projectile, BlockHitResult hit, float amount, boolean shotgun) {
        if (LOADED && projectile.level() instanceof ServerLevel level) SableBlood.projectile(level, projectile, hit, amount, shotgun);
    }
    public static Anchor anchor(ServerLevel level, UUID owner, Vec3 point) { return LOADED ? SableBlood.anchor(level, owner, point) : null; }
    public static Vec3 position(ServerLevel level, Anchor anchor) { return LOADED && anchor != null ? SableBlood.position(level, anchor) : null; }
    /**
     * Moves the impact's origin onto the nearest ragdoll part of the entity and keeps its kind,
     * direction and tangent. The impact is returned unchanged when no anchor or position exists.
     */
    public static CombatImpact impact(LivingEntity entity, CombatImpact impact) {
        if (!LOADED || !(entity.level() instanceof ServerLevel level)) return impact;
        Anchor anchor = anchor(level, entity.getUUID(), impact.origin());
        Vec3 point = position(level, anchor);
        return point == null ? impact : new CombatImpact(impact.kind(), point, impact.direction(), impact.tangent());
    }
}
