/*
 * Holds the client's copy of blood state received from the server, keyed by surface, by entity id
 * and by ragdoll block, and moves airborne drops each tick. Every receive handler first goes
 * through accepts, which rejects packets for any dimension but the loaded level's and wipes all
 * state when the dimension changes. Film packets update FILMS and ENCODED but drop the cached
 * support, so geometry is rebuilt later only by refreshVisibleGeometry, whose cache feeds faces,
 * snow and surfaceVisible. tick advances drops, prunes coats and ticks the water and mist effects,
 * and clear empties every map here together so they never disagree.
 */
package dev.elrerel.hematic.client;

import dev.elrerel.hematic.BloodNetwork;
import dev.elrerel.hematic.FluidTrace;
import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.SnowSupport;
import dev.elrerel.hematic.SurfaceGeometry;
import dev.elrerel.hematic.SurfaceKey;
import dev.elrerel.hematic.compat.PhysicsSpaces;
import dev.elrerel.hematic.core.Ballistics;
import dev.elrerel.hematic.core.BloodCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Client-side blood state synchronized from the server. */
public final class ClientBlood {
    /**
     * Decoded canvas per surface. ENCODED holds the packed bytes last applied so an identical
     * resend can be skipped, and the two are removed together.
     */
    public static final Map<SurfaceKey, BloodCanvas> FILMS = new HashMap<>();
    private static final Map<SurfaceKey, byte[]> ENCODED = new HashMap<>();
    /**
     * Per-surface cache of the block state the geometry was built for, whether the canvas then
     * held ink, and the support faces.
     */
    private record Support(BlockState state, boolean ink, List<SurfaceGeometry.Rect> faces) {}
    private static final Map<SurfaceKey, Support> SUPPORTS = new HashMap<>();

    /** Replicated entity coat; uuid stays null until the entity is known. */
    public record Stain(UUID uuid, byte[] regions) {}
    /**
     * Keyed by network entity id; the stored uuid keeps a coat from showing on a different entity
     * that later reuses the id.
     */
    public static final Map<Integer, Stain> COATS = new HashMap<>();
    public static final List<Ballistics.Drop> DROPS = new ArrayList<>();
    /**
     * Keyed by drop identity: OWNERS gives the owner entity id used for anchoring, and DETACHED
     * gives the uuid the trace ignores early on.
     */
    private static final Map<Ballistics.Drop, Integer> OWNERS = new IdentityHashMap<>();
    private static final Map<Ballistics.Drop, UUID> DETACHED = new IdentityHashMap<>();

    private record RagdollKey(BlockPos block, UUID body) {}
    /**
     * Access ordering puts the least recently put or read entry first, which is the one receive
     * evicts.
     */
    private static final Map<RagdollKey, BloodNetwork.RagdollCoat> RAGDOLLS =
            new LinkedHashMap<>(64, .75F, true);
    private static ResourceLocation dimension;

    public static void receive(BloodNetwork.RagdollCoat packet) {
        // Coats whose regions are not 24 bytes are ignored; past 1,024 keys the oldest entries are
        // evicted until the size is 1,024 again.
        if (!accepts(packet.dimension()) || packet.regions().length != 24) return;
        RAGDOLLS.put(new RagdollKey(packet.block(), packet.body()), packet);
        while (RAGDOLLS.size() > 1_024) {
            var iterator = RAGDOLLS.keySet().iterator();
            iterator.next(); iterator.remove();
        }
    }

    /** Copy a received ragdoll coat into the block entity's persistent data. */
    public static void applyRagdoll(BlockEntity block, UUID owner, UUID body) {
        // The data is copied only when the packet's owner matches the given owner.
        if (body == null || owner == null) return;
        BloodNetwork.RagdollCoat packet = RAGDOLLS.get(new RagdollKey(block.getBlockPos(), body));
        if (packet == null || !packet.owner().equals(owner)) return;
        // getCompound yields a fresh empty tag when the key is absent, so the put below is what
        // attaches it; present keys are overwritten.
        CompoundTag data = block.getPersistentData().getCompound("hematic_ragdoll");
        data.putUUID("owner", owner);
        data.putByteArray("regions", packet.regions());
        data.putFloat("width", packet.width());
        data.putFloat("height", packet.height());
        data.putInt("entity", packet.entity());
        data.putBoolean("frozen", packet.frozen());
        data.putBoolean("humanoid", packet.humanoid());
        block.getPersistentData().put("hematic_ragdoll", data);
    }

    /**
     * Toggled by the key in ClientEvents; it gates drops and dissolves, while films and coats are
     * still received.
     */
    public static boolean visible = true;

    static {
        // Chunks are collected first and removed afterwards, so FILMS is not changed while its key
        // set is iterated; a match removes every film in that chunk.
        PhysicsSpaces.clientRemoval = predicate -> {
            HashSet<Long> removed = new HashSet<>();
            for (SurfaceKey key : FILMS.keySet()) if (predicate.test(key.pos())) removed.add(key.chunk());
            for (long chunk : removed) removeChunk(chunk);
        };
    }

    private static boolean accepts(ResourceLocation d) {
        var level = Minecraft.getInstance().level;
        if (level == null || !level.dimension().location().equals(d)) return false;
        // A first packet after clear, or one from a new dimension, wipes state and records the
        // dimension.
        if (!d.equals(dimension)) { clear(); dimension = d; }
        return true;
    }

    public static void receive(BloodNetwork.Films p) {
        if (!accepts(p.dimension())) return;
        if (p.reset()) removeChunk(p.chunk());
        for (BloodNetwork.FilmData entry : p.films()) {
            // An empty cell array means the server removed the surface.
            if (entry.cells().length == 0) {
                FILMS.remove(entry.key());
                ENCODED.remove(entry.key());
                SUPPORTS.remove(entry.key());
                BloodMaterials.remove(entry.key());
                continue;
            }
            // Arrays.equals is false when nothing is stored yet, so new surfaces always pass.
            if (Arrays.equals(ENCODED.get(entry.key()), entry.cells())) continue;
            BloodCanvas old = FILMS.get(entry.key());
            // An existing canvas is refilled in place; revision starts at 1 for a new canvas and
            // otherwise goes up by one, for example 3 to 4.
            BloodCanvas f = old == null ? BloodCanvas.unpack(entry.cells()) : old;
            if (old != null) BloodCanvas.readPacked(f, entry.cells());
            f.revision = old == null ? 1 : old.revision + 1;
            FILMS.put(entry.key(), f);
            ENCODED.put(entry.key(), entry.cells());
            // Dropping the support makes refreshVisibleGeometry rebuild this surface.
            SUPPORTS.remove(entry.key());
            // The level is non-null here because accepts checked it.
            f.lastTick = Minecraft.getInstance().level.getGameTime();
            // Geometry remains local and is applied only by refreshVisibleGeometry().
            BloodAtlas.invalidate(entry.key());
        }
    }

    public static void receive(BloodNetwork.Drops p) {
        // Hidden blood discards the packet, so those drops are never added.
        if (!accepts(p.dimension()) || !visible || !HematicConfig.VISIBLE.get()) return;
        var source = Minecraft.getInstance().level.getEntity(p.owner());
        for (var drop : p.drops()) {
            // Drops past the CLIENT_DROPS cap are skipped, but mist below still spawns for the
            // whole packet.
            if (DROPS.size() < HematicConfig.CLIENT_DROPS.get()) {
                if (p.followOwner() && drop.jet != 0 && source != null) {
                    // Keep the offset to the owner so the first tick starts from its current position.
                    drop.anchored = true;
                    drop.anchorX = drop.x - source.getX();
                    drop.anchorY = drop.y - source.getY();
                    drop.anchorZ = drop.z - source.getZ();
                }
                DROPS.add(drop);
                OWNERS.put(drop, p.owner());
                if (p.detachedOwner() != null) DETACHED.put(drop, p.detachedOwner());
            }
        }
        if (!p.followOwner()) ImpactMist.spawn(p.drops());
    }

    public static void receive(BloodNetwork.Coat p) {
        // The uuid stays null when the entity is not loaded yet; tick fills it in later.
        if (!accepts(p.dimension()) || p.regions().length != 24) return;
        Entity entity = Minecraft.getInstance().level.getEntity(p.entity());
        COATS.put(p.entity(), new Stain(entity == null ? null : entity.getUUID(), p.regions()));
    }

    public static void receive(BloodNetwork.Dissolves p) {
        if (!accepts(p.dimension()) || !visible || !HematicConfig.VISIBLE.get()) return;
        WaterBlood.receive(p);
    }

    public static byte[] regions(Entity e) {
        Stain s = COATS.get(e.getId());
        // Returns null when there is no coat or the stored uuid names another entity; a coat with
        // no uuid yet is returned.
        return s == null || (s.uuid != null && !s.uuid.equals(e.getUUID())) ? null : s.regions;
    }

    public static void tick() {
        var level = Minecraft.getInstance().level;
        // State is cleared once when the level is gone, since clear sets dimension back to null.
        if (level == null) { if (dimension != null) clear(); return; }
        if (dimension != null && !dimension.equals(level.dimension().location())) { clear(); return; }
        PhysicsSpaces.observe(level);
        for (var it = DROPS.iterator(); it.hasNext();) {
            var p = it.next();
            // Whole ticks of delay are spent first, and the remainder shortens the first step:
            // delay 2.3 becomes 1.3, then 0.3, then a step of 0.7.
            if (p.delay >= 1F) { --p.delay; continue; }
            double tickStep = 1F - p.delay;
            p.delay = 0F;
            // On its first tick an anchored drop snaps both its current and previous position to
            // the owner's position plus the stored offset.
            if (p.age == 0 && p.anchored) {
                var source = level.getEntity(OWNERS.getOrDefault(p, -1));
                if (source != null) {
                    p.x = p.ox = source.getX() + p.anchorX;
                    p.y = p.oy = source.getY() + p.anchorY;
                    p.z = p.oz = source.getZ() + p.anchorZ;
                }
            }
            // Drops older than 100 ticks are removed along with their owner and detached entries.
            if (++p.age > 100) { OWNERS.remove(p); DETACHED.remove(p); it.remove(); continue; }
            // The pre-advance position is saved and written into ox/oy/oz after the trace.
            double pox = p.x, poy = p.y, poz = p.z;
            p.advance(tickStep);
            // The detached owner is ignored by the trace only during the first few ticks.
            var hit = FluidTrace.trace(level, new Vec3(p.ox, p.oy, p.oz), new Vec3(p.x, p.y, p.z),
                    p.age <= 5 ? DETACHED.get(p) : null);
            // Only a block hit ends a drop; other hit types let it fly on.
            boolean dead = hit.hit().getType() == HitResult.Type.BLOCK;
            p.ox = pox; p.oy = poy; p.oz = poz;
            if (dead) { OWNERS.remove(p); DETACHED.remove(p); it.remove(); }
        }
        // Every 40 game ticks, coats whose entity is gone or carries another uuid are dropped.
        if (level.getGameTime() % 40 == 0)
            COATS.entrySet().removeIf(e -> {
                Entity v = level.getEntity(e.getKey());
                return v == null || (e.getValue().uuid != null && !v.getUUID().equals(e.getValue().uuid));
            });
        // Every tick, a coat without a uuid takes the uuid of its entity once that entity is
        // loaded.
        COATS.replaceAll((id, s) -> {
            Entity e = level.getEntity(id);
            return s.uuid == null && e != null ? new Stain(e.getUUID(), s.regions) : s;
        });
        WaterBlood.tick();
        ImpactMist.tick();
    }

    /** Rebuild only loaded visible surfaces whose exposed geometry is unknown/stale. */
    public static void refreshVisibleGeometry(List<SurfaceKey> keys) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        for (SurfaceKey key : keys) {
            BloodCanvas canvas = FILMS.get(key);
            if (canvas == null || !level.hasChunkAt(key.pos())) continue;
            var state = level.getBlockState(key.pos());
            Support previous = SUPPORTS.get(key);
            // Block states are shared instances, so a reference check finds an unchanged support
            // and skips the rebuild.
            if (previous != null && previous.state == state) continue;
            boolean clipped = SurfaceGeometry.refresh(level, key, canvas);
            // When refresh clips the canvas, the revision goes up and ENCODED then holds the local
            // packing instead of the server bytes.
            if (clipped) { ++canvas.revision; ENCODED.put(key, canvas.packed()); }
            SurfaceGloss.invalidate(key);
            // A surface counts as inked when its canvas total is above 0.0001.
            SUPPORTS.put(key, new Support(state, canvas.total() > .0001, SurfaceGeometry.faces(level, key)));
            // The atlas geometry is invalidated only after clipping or a change from a cached
            // state, not on a first unclipped build.
            if (clipped || previous != null && previous.state != state)
                BloodAtlas.invalidateGeometry(key);
        }
    }

    /** Cached support faces; empty until the surface geometry has been refreshed. */
    public static List<SurfaceGeometry.Rect> faces(SurfaceKey key) {
        Support support = SUPPORTS.get(key);
        return support == null ? List.of() : support.faces;
    }

    public static boolean snow(SurfaceKey key) {
        Support support = SUPPORTS.get(key);
        // With no cached support the live block state is checked instead, and false is returned
        // when no level is loaded.
        if (support != null) return SnowSupport.isSnow(support.state);
        var level = Minecraft.getInstance().level;
        return level != null && SnowSupport.isSnow(level.getBlockState(key.pos()));
    }

    /** Surfaces without cached support count as visible; otherwise only those holding ink. */
    public static boolean surfaceVisible(SurfaceKey key) {
        Support support = SUPPORTS.get(key);
        return support == null || support.ink;
    }

    public static void removeChunk(long chunk) {
        for (var it = FILMS.keySet().iterator(); it.hasNext();) {
            SurfaceKey k = it.next();
            if (k.chunk() == chunk) { BloodMaterials.remove(k); ENCODED.remove(k); SUPPORTS.remove(k); it.remove(); }
        }
    }

    public static byte[] encoded(SurfaceKey key) { return ENCODED.get(key); }
    /**
     * Also empties the mist, liquid mesh, water and material caches, so nothing survives a
     * dimension change or level unload.
     */
    public static void clear() {
        ImpactMist.clear();
        RAGDOLLS.clear();
        SableRenderContext.clear();
        LiquidMesh.clear();
        WaterBlood.clear();
        FILMS.clear(); ENCODED.clear(); SUPPORTS.clear(); COATS.clear();
        DROPS.clear(); OWNERS.clear(); DETACHED.clear(); BloodMaterials.clear();
        dimension = null;
    }
    private ClientBlood() {}
}
