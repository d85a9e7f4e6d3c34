/*
 * Turns a server player's held use of the brush into scrub strokes: each use tick traces where the
 * player is looking and compares that hit with the player's previous one. Per-player state lives
 * in a static map keyed by UUID, created on the first tick and dropped by stop whenever use ends
 * or stops being valid. A stroke scrubs only when two consecutive hits lie on the same surface
 * plane within 0.65 blocks; otherwise the rhythm's quality and combo reset. The amount BloodWorld
 * reports as scrubbed is then absorbed into the brush stack.
 */
package dev.elrerel.hematic;

import dev.elrerel.hematic.compat.PhysicsSpaces;
import dev.elrerel.hematic.core.BrushScrub;
import dev.elrerel.hematic.core.MopScrub;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-side scrubbing rhythm per player. */
public final class BrushController {
    private static final class Stroke {
        long tick = Long.MIN_VALUE; BlockHitResult previous; ResourceLocation dimension; final MopScrub.Rhythm rhythm = new MopScrub.Rhythm();
    }
    private static final Map<UUID, Stroke> STROKES = new HashMap<>();

    public static void stop(UUID player) { STROKES.remove(player); }
    public static void clear() { STROKES.clear(); }
    /**
     * For example, a Y-axis key at y 64 with plane 128 gives 64.5.
     */
    public static double plane(SurfaceKey k) { return switch (k.face().getAxis()) { case X -> k.pos().getX(); case Y -> k.pos().getY(); case Z -> k.pos().getZ(); } + k.plane() / 256.0; }
    /**
     * The 0.003 tolerance is smaller than one plane step of 1/256, so keys on the same face match
     * only when block coordinate plus plane offset agree.
     */
    public static boolean coplanar(SurfaceKey a, SurfaceKey b) { return a.face() == b.face() && Math.abs(plane(a) - plane(b)) < 0.003; }

    public static float tick(ServerPlayer player, ItemStack stack) {
        if (!player.isAlive() || player.isSpectator() || !player.isUsingItem() || !(stack.getItem() instanceof BrushItem) || player.getUseItem() != stack) { stop(player.getUUID()); return 0; }
        Stroke s = STROKES.computeIfAbsent(player.getUUID(), ignored -> new Stroke());
        long now = player.level().getGameTime();
        // The first tick counts as one, and later gaps are capped at 20 ticks, so a tick at 103
        // after 100 gives 3; a repeat in the same tick gives 0 and returns before the stored tick
        // is updated.
        int elapsed = s.tick == Long.MIN_VALUE ? 1 : Math.clamp(now - s.tick, 0, 20);
        if (elapsed < 1) return 0; s.tick = now;
        Vec3 eye = player.getEyePosition();
        ServerLevel level = player.serverLevel();
        BlockHitResult hit = FluidTrace.trace(level, eye, eye.add(player.getLookAngle().scale(BrushItem.REACH))).hit();
        if (hit.getType() != HitResult.Type.BLOCK) { s.previous = null; s.rhythm.quality = 0; s.rhythm.combo = 0; return 0; }
        BlockHitResult previous = s.previous; s.previous = hit;
        ResourceLocation dimension = level.dimension().location();
        boolean sameDimension = dimension.equals(s.dimension); s.dimension = dimension;
        // The new hit is already stored, so after a break the next tick can start a fresh stroke
        // from it.
        if (previous == null || !sameDimension || !PhysicsSpaces.same(level, previous.getBlockPos(), hit.getBlockPos())
            || !coplanar(SurfaceKey.of(previous), SurfaceKey.of(hit)) || previous.getLocation().distanceTo(hit.getLocation()) > 0.65) {
            s.rhythm.quality = 0; s.rhythm.combo = 0; return 0;
        }
        SurfaceKey key = SurfaceKey.of(hit);
        s.rhythm.stroke(key.u(hit.getLocation()) - key.u(previous.getLocation()), key.v(hit.getLocation()) - key.v(previous.getLocation()), elapsed);
        BloodWorld world = BloodWorld.get(level);
        float picked = world.brushScrub(previous, hit, s.rhythm.quality, player.isShiftKeyDown(), BrushItem.load(stack) / BrushScrub.CAPACITY);
        if (picked > 0) BrushItem.absorb(stack, picked, player, world.lastBrushPigment);
        return picked;
    }
    private BrushController() {}
}
