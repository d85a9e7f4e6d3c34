package dev.elrerel.hematic.compat;

import dev.elrerel.hematic.BloodNetwork;
import dev.elrerel.hematic.SurfaceKey;
import dev.elrerel.hematic.core.BloodCanvas;
import dev.elrerel.hematic.core.SurfaceFrame;
import dev.elrerel.hematic.core.SurfaceWash;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/** Facade for the optional physics-space integration. */
public final class PhysicsSpaces {
    /**
     * Evaluated once at class initialisation. The null check covers ModList not yet being
     * available, which reads as "not loaded".
     */
    public static final boolean LOADED = ModList.get() != null && ModList.get().isLoaded("sable");
    /**
     * Starts as a no-op so it can be invoked before any handler is assigned.
     */
    public static Consumer<Predicate<BlockPos>> clientRemoval = removed -> {};

    /** Reads a surface frame, falling back to a fixed frame when Sable is absent. */
    public static SurfaceFrame frame(Level level, BlockPos pos, float partial) {
        return LOADED ? SableSurfaces.frame(level, pos, partial) : SurfaceFrame.fixed(Vec3.atLowerCornerOf(pos));
    }

    public static Vec3 world(Level level, Vec3 local) { return LOADED ? SableSurfaces.world(level, local) : local; }

    public static boolean moving(Level level, BlockPos pos) { return LOADED && SableSurfaces.moving(level, pos); }

    /** Converts a level-space direction into a surface frame's local space. */
    public static Vec3 localVector(Level level, BlockPos pos, Vec3 world) {
        // Only moving surfaces need converting. A fixed frame keeps level axes, so the vector is
        // returned unchanged. Partial 1.0f takes the frame at the end of the tick.
        return moving(level, pos) ? frame(level, pos, 1.0f).inverseVector(world) : world;
    }

    /** Returns the physics-space velocity at {@code local}, or zero when Sable is absent. */
    public static Vec3 velocity(Level level, Vec3 local) {
        return LOADED ? SableSurfaces.velocity(level, local) : Vec3.ZERO;
    }

    public static BlockHitResult clip(Level level, ClipContext context) {
        return LOADED ? SableSurfaces.clip(level, context) : level.clip(context);
    }

    /**
     * Without Sable there is one shared space, so any two positions count as the same.
     */
    public static boolean same(Level level, BlockPos a, BlockPos b) { return !LOADED || SableSurfaces.same(level, a, b); }

    public static Vec3 foot(Entity entity) { return LOADED ? SableSurfaces.foot(entity) : entity.position(); }

    public static void observe(Level level) { if (LOADED) SableSurfaces.observe(level); }

    public static void tick(ServerLevel level) { if (LOADED) SableSurfaces.tick(level); }

    public static void unload(ServerLevel level) { if (LOADED) SableSurfaces.unload(level); }

    /** Sends a chunk's blood films through the physics-space integration when Sable is loaded. */
    public static boolean send(ServerLevel level, ChunkPos pos, BloodNetwork.Films payload) {
        // False when Sable is absent, meaning nothing was sent on this path.
        return LOADED && SableSurfaces.send(level, pos, payload);
    }

    public static boolean raining(ServerLevel level, SurfaceKey key) {
        // moving() is true only when Sable is loaded, so the Sable branch is never reached without
        // it. Otherwise rain is tested in the block the face opens onto.
        return moving(level, key.pos()) ? SableSurfaces.raining(level, key)
            : level.isRainingAt(key.pos().relative(key.face()));
    }

    /** Nothing is washed by physics-space water when Sable is absent. */
    public static SurfaceWash.Result wash(Level level, SurfaceKey key, BloodCanvas canvas) {
        return LOADED ? SableSurfaces.wash(level, key, canvas) : new SurfaceWash.Result(0, null);
    }

    private PhysicsSpaces() {}
}
