/*
 * Tracks ragdoll part block entities for each server level and keeps a blood coating snapshot on
 * each anchor part's persistent data under DATA, sending visible changes to nearby players.
 * capture registers a part in the State maps and the tick queue, and remove and unload drop it
 * again. projectile batches hits into pending impacts. tick drains those impacts first, then works
 * through up to 96 queued parts round-robin: it dries and washes coatings, saves them, and drips
 * stored bleed. anchor and position turn a world point into part-local plot coordinates and back,
 * so marks follow the moving body. filter makes raycasts skip the owner's own ragdoll.
 */
package dev.elrerel.hematic.compat;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity;
import dev.leo.sableplayerragdoll.mob.block.entity.MobRagdollPartBlockEntity;
import dev.elrerel.hematic.BloodNetwork;
import dev.elrerel.hematic.BloodWorld;
import dev.elrerel.hematic.Coating;
import dev.elrerel.hematic.EntityBlood;
import dev.elrerel.hematic.FluidTrace;
import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.core.Ballistics;
import dev.elrerel.hematic.core.CombatPattern;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SableBlood {
    public static final String DATA = "hematic_ragdoll";
    /**
     * Keyed by instance identity. capture creates an entry lazily and unload drops it; tick,
     * remove and anchor do nothing for a level that has no entry.
     */
    private static final Map<ServerLevel, State> WORLDS = new IdentityHashMap<>();
    private SableBlood() {}

    /**
     * parts maps positions to live block entities; owners and ownership index the same positions
     * in both directions; queue holds each tracked position once for round-robin ticking; impacts
     * keeps insertion order; seen has weak keys, so projectiles that are no longer referenced fall
     * out.
     */
    private static final class State {
        final Map<BlockPos, BlockEntity> parts = new HashMap<>();
        final Map<UUID, Set<BlockPos>> owners = new HashMap<>();
        final Map<BlockPos, UUID> ownership = new HashMap<>();
        final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        final Map<HitKey, Pending> impacts = new LinkedHashMap<>();
        final Map<Entity, Long> seen = new WeakHashMap<>();
    }
    /**
     * Including the shooter's entity id means repeated hits by one shooter on one part merge,
     * while different shooters stay separate.
     */
    private record HitKey(BlockPos part, int shooter) {}
    /**
     * hit and velocity come from the first hit of a batch; amount and shotgun accumulate over
     * later hits.
     */
    private static final class Pending {
        final BlockHitResult hit; final Vec3 velocity; float amount; boolean shotgun;
        Pending(BlockHitResult hit, Vec3 velocity, float amount, boolean shotgun) {
            this.hit = hit; this.velocity = velocity; this.amount = amount; this.shotgun = shotgun;
        }
    }

    /**
     * A null result marks a part that capture will not track and that filter and owns never match.
     */
    public static UUID owner(BlockEntity block) {
        if (block instanceof RagdollPartBlockEntity player) return player.skinProfile().getId();
        if (block instanceof MobRagdollPartBlockEntity mob) return mob.sourceEntityId();
        return null;
    }

    /** Hematic body region derived from the ragdoll part's name.*/
    public static int region(BlockEntity block) {
        // Mob parts combine role and part name, and any other block gives an empty name, which
        // maps to 7. HEAD is tested first, so it wins over everything else. Examples: "LEFT_HAND"
        // gives 3, "RIGHT_FOOT" gives 4, "BODY" gives 1, and an unmatched name gives 7. This
        // method never returns 6.
        String name = block instanceof RagdollPartBlockEntity p ? p.bodyPart().name() : (block instanceof MobRagdollPartBlockEntity m ? (m.role().name()+":"+m.partName()) : "");
        name = name.toUpperCase(Locale.ROOT);
        if (name.contains("HEAD")) return 0;
        if (name.contains("ARM") || name.contains("HAND")) return name.contains("LEFT") ? 3 : 2;
        if (name.contains("LEG") || name.contains("FOOT")) return name.contains("LEFT") ? 5 : 4;
        if (name.contains("TORSO") || name.contains("BODY")) return 1;
        return 7;
    }

    /**
     * Every player part is an anchor, but a mob part is one only when renderAnchor is set. Only
     * anchors are tracked and carry blood data.
     */
    private static boolean anchorPart(BlockEntity be) {
        return be instanceof RagdollPartBlockEntity || (be instanceof MobRagdollPartBlockEntity m && m.renderAnchor());
    }

    /**
     * Client levels, non-anchor parts and parts without an owner are ignored. Calling capture
     * again on a tracked part refreshes its data without queueing it twice.
     */
    public static void capture(BlockEntity be) {
        if (!(be.getLevel() instanceof ServerLevel level) || !anchorPart(be)) return;
        UUID owner = owner(be); if (owner == null) return;
        State state = WORLDS.computeIfAbsent(level, ignored -> new State());
        BlockPos pos = be.getBlockPos().immutable();
        // put returns the earlier entry, so a position is appended to the queue only the first
        // time it is seen.
        BlockEntity previous = state.parts.put(pos, be);
        // Newly tracked parts join the tick queue.
        if (previous == null) state.queue.addLast(pos);
        UUID oldOwner = state.ownership.put(pos, owner);
        // When a position changes owner, it leaves the old owner's set, and an emptied set is
        // deleted so owners never holds empty sets.
        if (oldOwner != null && !oldOwner.equals(owner)) {
            Set<BlockPos> old = state.owners.get(oldOwner);
            if (old != null) { old.remove(pos); if (old.isEmpty()) state.owners.remove(oldOwner); }
        }
        state.owners.computeIfAbsent(owner, ignored -> new HashSet<>()).add(pos);

        // The owner may not be loaded in this level; in that case the existing snapshot is kept as
        // it is.
        Entity source = level.getEntity(owner);
        CompoundTag data = be.getPersistentData().getCompound(DATA);
        // Data recorded for a different owner is discarded rather than merged.
        if (!data.hasUUID("owner") || !data.getUUID("owner").equals(owner)) data = new CompoundTag();
        data.putUUID("owner", owner);
        // Refresh the snapshot from the owner when none exists yet, or while the owner is ragdolled.
        if (source instanceof LivingEntity living && (!data.contains("regions") || (!corpse(be) && active(level, owner)))) {
            data.putFloat("width", living.getBbWidth());
            data.putFloat("height", living.getBbHeight());
            data.putInt("entity", living.getId());
            data.putBoolean("humanoid", living instanceof Player || living instanceof Zombie || living instanceof AbstractSkeleton || living instanceof AbstractPiglin);
            data.putByte("fluid", (byte) EntityBlood.profile(living).ordinal());
            // Snapshot the owner's full coating.
            Coating coat=BloodWorld.get(level).coating(living); data.put("coat",coat.tag()); data.putByteArray("regions",coat.packed());
        }
        // After this line the array is always 24 bytes long; captureIfMissing uses that length to
        // tell whether capture has run.
        if (data.getByteArray("regions").length != 24) data.putByteArray("regions", new byte[24]);
        // A part is frozen when it is a corpse or its owner is not ragdolled.
        data.putBoolean("frozen", corpse(be) || !active(level, owner));
        be.getPersistentData().put(DATA, data); be.setChanged(); send(be, data);
    }
    /**
     * Only player parts can be corpses; mob parts never count as one.
     */
    private static boolean corpse(BlockEntity be){return be instanceof RagdollPartBlockEntity p&&p.isCorpse();}

    public static void remove(BlockEntity be) {
        if (!(be.getLevel() instanceof ServerLevel level)) return;
        // Only the exact tracked instance is removed, so a stale block entity at a reused position
        // cannot untrack a newer one.
        State state = WORLDS.get(level); if (state == null || state.parts.get(be.getBlockPos()) != be) return;
        state.parts.remove(be.getBlockPos()); state.queue.remove(be.getBlockPos());
        UUID owner = state.ownership.remove(be.getBlockPos());
        Set<BlockPos> owned = state.owners.get(owner);
        if (owned != null) { owned.remove(be.getBlockPos()); if (owned.isEmpty()) state.owners.remove(owner); }
    }
    /**
     * Everything for the level is dropped; parts come back through capture or physicalPart.
     */
    public static void unload(ServerLevel level) { WORLDS.remove(level); }

    /**
     * Captures the part when its level has no state yet or a different instance is tracked at its
     * position.
     */
    public static void physicalPart(BlockEntity be) {
        if (!(be.getLevel() instanceof ServerLevel level)) return;
        State state = WORLDS.get(level);
        // Capture parts not yet tracked for this level.
        if (state == null || state.parts.get(be.getBlockPos()) != be) capture(be);
    }

    // --- Stable physics identity ---
    public static UUID identity(BlockEntity block) {
        // The identity is the UUID of the sub-level whose plot holds the part's chunk. It is null
        // when the level has no container or no plot.
        SubLevel sub = body(block.getLevel(), block.getBlockPos());
        return sub == null ? null : sub.getUniqueId();
    }
    /**
     * Sends to players within 128 blocks of the part's world center. Width and height are clamped
     * to 0.05..128, so a missing snapshot's 0 arrives as 0.05.
     */
    private static void send(BlockEntity be, CompoundTag data) {
        if (!(be.getLevel() instanceof ServerLevel level)) return;
        UUID body = identity(be); UUID owner = owner(be); if (body == null || owner == null) return;
        Vec3 c = center(be);
        PacketDistributor.sendToPlayersNear(level, null, c.x, c.y, c.z, 128, new BloodNetwork.RagdollCoat(level.dimension().location(), be.getBlockPos(), body, owner, data.getInt("entity"), data.getByteArray("regions"), Math.clamp(data.getFloat("width"),0.05f,128f), Math.clamp(data.getFloat("height"),0.05f,128f), data.getBoolean("frozen"), data.getBoolean("humanoid")));
    }

    /**
     * Players are checked with isRagdolled and other living entities with isMobRagdolled; an
     * unloaded or non-living owner gives false.
     */
    public static boolean active(ServerLevel level, UUID owner) {
        Entity source = level.getEntity(owner); if (source instanceof ServerPlayer player) return RagdollAPI.isRagdolled(player);
        return source instanceof LivingEntity living && RagdollAPI.isMobRagdolled(living);
    }

    // --- Raycast filter ---

    public static void filter(ClipContext context, UUID owner) {
        // Makes the clip ignore sub-levels that carry one of the owner's ragdoll parts.
        if (!(context instanceof ClipContextExtension extension)) return;
        // Every check scans all block entity actors in the sub-level's plot and returns true at
        // the first part owned by the owner.
        extension.sable$setSubLevelIgnoring(sub -> {
            for (BlockEntitySubLevelActor actor : sub.getPlot().getBlockEntityActors()) if (actor instanceof BlockEntity be && owner.equals(owner(be))) return true;
            return false;
        });
    }

    /**
     * The plot is found by the chunk of the position, so plot-space positions identify their
     * sub-level.
     */
    private static SubLevel body(Level level, BlockPos position) {
        SubLevelContainer container = SubLevelContainer.getContainer(level); if (container == null) return null;
        LevelPlot plot = container.getPlot(new ChunkPos(position)); return plot == null ? null : plot.getSubLevel();
    }
    /**
     * The block's plot-space center is moved through the sub-level's logical pose into world
     * space; with no sub-level, the plot-space center is returned as it is.
     */
    public static Vec3 center(BlockEntity be) {
        SubLevel body = body(be.getLevel(), be.getBlockPos());
        Vec3 local = Vec3.atCenterOf(be.getBlockPos());
        return body == null ? local : body.logicalPose().transformPosition(local);
    }

    /**
     * Picks the owner's tracked part nearest to point by squared world distance, then expresses
     * point in that part's plot coordinates.
     */
    public static SableCompatibility.Anchor anchor(ServerLevel level, UUID owner, Vec3 point) {
        // A living owner that is not ragdolled has no ragdoll anchor.
        Entity source = level.getEntity(owner);
        if (source instanceof LivingEntity living && living.isAlive() && !active(level, owner)) return null;
        State state = WORLDS.get(level); if (state == null) return null;
        Set<BlockPos> positions = state.owners.get(owner); if (positions == null) return null;
        BlockEntity nearest = null; double distance = Double.MAX_VALUE;
        for (BlockPos pos : positions) {
            // Removed parts and parts whose sub-level is gone are skipped.
            BlockEntity be = state.parts.get(pos); if (be == null || be.isRemoved() || body(level, pos) == null) continue;
            double d = center(be).distanceToSqr(point); if (d < distance) { distance = d; nearest = be; }
        }
        if (nearest == null) return null;
        SubLevel sub = body(level, nearest.getBlockPos()); Vec3 local = sub.logicalPose().transformPositionInverse(point);
        VoxelShape shape = nearest.getBlockState().getCollisionShape(level, nearest.getBlockPos());
        // An empty collision shape falls back to a full unit cube. The box is moved to the block
        // position so it shares plot coordinates with local. Example: a full cube at x 0 clamps
        // local x 1.3 to 0.995.
        AABB bounds = (shape.isEmpty() ? new AABB(0,0,0,1,1,1) : shape.bounds()).move(nearest.getBlockPos());
        // Keep the anchor slightly inside the part's bounds.
        local = new Vec3(Math.clamp(local.x, bounds.minX + 0.005, bounds.maxX - 0.005), Math.clamp(local.y, bounds.minY + 0.005, bounds.maxY - 0.005), Math.clamp(local.z, bounds.minZ + 0.005, bounds.maxZ - 0.005));
        // position later checks both the block position and the body UUID.
        return new SableCompatibility.Anchor(nearest.getBlockPos(), sub.getUniqueId(), local);
    }

    /**
     * Returns null when the sub-level is gone or replaced under another UUID, or when the block is
     * no longer an anchor part. Otherwise it transforms the stored local point back to world
     * space, so the point follows the body.
     */
    public static Vec3 position(ServerLevel level, SableCompatibility.Anchor anchor) {
        SubLevel sub = body(level, anchor.block());
        return sub == null || sub.isRemoved() || !sub.getUniqueId().equals(anchor.body()) || !anchorPart(level.getBlockEntity(anchor.block())) ? null : sub.logicalPose().transformPosition(anchor.local());
    }

    // --- Persistent matter: iterates a set of ragdoll BEs, not the world ---

    private static void sync(BlockEntity be, Coating coat) {
        // Compares the packed regions, the full coat tag and the frozen flag with what is stored.
        // When all of them match, nothing is marked dirty or sent.
        CompoundTag data = be.getPersistentData().getCompound(DATA);
        byte[] packed = coat.packed();
        boolean changed = !Arrays.equals(data.getByteArray("regions"), packed);
        CompoundTag tag = coat.tag();
        boolean frozenNow = corpse(be) || !active((ServerLevel)be.getLevel(), owner(be));
        // A difference only in the coat tag is saved but not sent, because clients receive only
        // the regions and frozen.
        boolean visibleChange = changed || data.getBoolean("frozen") != frozenNow;
        if (!changed && data.getCompound("coat").equals(tag) && data.getBoolean("frozen") == frozenNow) return;
        data.put("coat", tag); data.putByteArray("regions", packed); data.putBoolean("frozen", frozenNow);
        be.getPersistentData().put(DATA, data); be.setChanged();
        // Only changes that clients render are sent.
        if (visibleChange) send(be, data);
    }

    /**
     * Returns false only when the hit block is not a ragdoll part, and true for any ragdoll part
     * even if nothing could be stored.
     */
    public static boolean deposit(ServerLevel level, BlockHitResult hit, float amount, int pigment) {
        BlockEntity be = level.getBlockEntity(hit.getBlockPos()); if (!anchorPart(be)) {
            // A non-anchor mob part is redirected to the first anchor part found in the same
            // sub-level; if there is none, the blood is dropped but the hit still counts as
            // handled.
            if (!(be instanceof MobRagdollPartBlockEntity)) return false;
            SubLevel sub = body(level, be.getBlockPos()); if (sub == null) return true;
            for (BlockEntitySubLevelActor actor : sub.getPlot().getBlockEntityActors()) if (actor instanceof BlockEntity candidate && anchorPart(candidate)) { be = candidate; break; }
            if (!anchorPart(be)) return true;
        }
        captureIfMissing(be); CompoundTag data = be.getPersistentData().getCompound(DATA);
        Entity source = owner(be) == null ? null : level.getEntity(owner(be));
        // The owner's live coating is used only for a living, ragdolled, non-corpse owner;
        // otherwise the stored snapshot is used.
        boolean live = source instanceof LivingEntity living && living.isAlive() && !corpse(be) && active(level, living.getUUID());
        Coating coat = live ? BloodWorld.get(level).coating((LivingEntity)source) : new Coating(data.getCompound("coat"));
        // Each call adds at most 20. lastTick is reset so that drying in tick counts from this
        // deposit.
        coat.add(region(be), Math.min(20,amount), 1, pigment); coat.lastTick=level.getGameTime();
        // A live coating is written back to the entity and synced; sync then mirrors it onto the
        // part.
        if (live) { coat.save((LivingEntity)source); BloodWorld.get(level).syncCoat((LivingEntity)source, coat); }
        sync(be, coat); return true;
    }

    public static void projectile(ServerLevel level, Entity projectile, BlockHitResult hit, float damage, boolean shotgun) {
        BlockEntity be = level.getBlockEntity(hit.getBlockPos());
        // A hit on a non-anchor mob part goes to its ragdoll's anchor part, as in deposit.
        SubLevel sub = be instanceof MobRagdollPartBlockEntity && !anchorPart(be) ? body(level, be.getBlockPos()) : null;
        // The hit is moved to the anchor part's position so that the HitKey and the later deposit
        // refer to the anchor.
        if (sub != null) for (BlockEntitySubLevelActor actor : sub.getPlot().getBlockEntityActors()) if (actor instanceof BlockEntity candidate && anchorPart(candidate)) { be = candidate; hit = hit.withPosition(candidate.getBlockPos()); break; }
        // NaN, infinite and non-positive damage are ignored.
        if (!anchorPart(be) || !Float.isFinite(damage) || damage <= 0f) return;
        captureIfMissing(be);
        // State can still be missing if capture returned early, for example for a part without an
        // owner.
        State state = WORLDS.get(level); if (state == null) return;
        // Each projectile is counted at most once per game tick.
        long now = level.getGameTime(); if (state.seen.getOrDefault(projectile, Long.MIN_VALUE) == now) return;
        // Above 256 entries, only entries from the current tick are kept.
        state.seen.put(projectile, now); if (state.seen.size() > 256) state.seen.values().removeIf(time -> time != now);
        // Hits by the same shooter on the same part merge into one pending impact until the next tick.
        int shooter = projectile instanceof Projectile p && p.getOwner() != null ? p.getOwner().getId() : projectile.getId();
        HitKey key = new HitKey(hit.getBlockPos(), shooter); Pending previous = state.impacts.get(key);
        // Damage is scaled by the configured factor and clamped to 0..48; for example, damage 6
        // with a factor of 2 gives 12.
        float amount = (float)Math.clamp(damage * HematicConfig.AMOUNT.get(), 0.0, 48.0);
        if (amount <= 0f) return;
        // Merged amounts are capped at 48, and one shotgun hit marks the whole batch. New keys
        // beyond 32 pending impacts are dropped for this tick.
        if (previous != null) { previous.amount = Math.min(48.0f, previous.amount + amount); previous.shotgun |= shotgun; }
        else if (state.impacts.size() < 32) state.impacts.put(key, new Pending(hit, projectile.getDeltaMovement(), amount, shotgun));
    }

    /**
     * Turns each pending impact into a deposit, a spray and stored bleed. The map is emptied
     * afterwards, including impacts whose part was skipped.
     */
    private static void impacts(ServerLevel level, State state) {
        for (Pending impact : state.impacts.values()) {
            BlockEntity be = level.getBlockEntity(impact.hit.getBlockPos()); if (!anchorPart(be) || be.isRemoved()) continue;
            CompoundTag data = be.getPersistentData().getCompound(DATA);
            int pigment = data.getByte("fluid");
            Vec3 point = impact.hit.getLocation();
            // A point that is non-finite or more than 16 blocks (256 squared) from the part's
            // center is replaced by the center.
            if (!Double.isFinite(point.lengthSqr()) || point.distanceToSqr(center(be)) > 256) point = center(be);
            // A missing or near-zero velocity falls back to straight down.
            Vec3 d = impact.velocity; if (!Double.isFinite(d.lengthSqr()) || d.lengthSqr() < 1.0e-8) d = new Vec3(0, -1, 0); else d = d.normalize();
            // Shotgun takes precedence over headshot; a hit on region 0 counts as a headshot.
            CombatPattern.Kind kind = impact.shotgun ? CombatPattern.Kind.SHOTGUN : region(be) == 0 ? CombatPattern.Kind.HEADSHOT : CombatPattern.Kind.PROJECTILE;
            // Only part of the impact stays on the body; the rest sprays off.
            deposit(level, impact.hit, impact.amount * 0.20f, pigment);
            // Intensity is amount / 10 capped at 1; for example, amount 5 gives 0.5.
            var spray = CombatPattern.emit(kind, point, d, d.cross(new Vec3(0, 1, 0)), impact.amount * 0.65f, Math.min(1f, impact.amount / 10f), level.random.nextLong());
            for (var drop : spray) drop.pigment = (byte)pigment;
            BloodWorld.get(level).spawnDetached(spray, owner(be), point);
            // Data is read again so the bleed values go into the compound that deposit just saved.
            data = be.getPersistentData().getCompound(DATA);
            // Bleed accumulates and is capped at 24.
            data.putFloat("bleed", Math.min(24f, data.getFloat("bleed") + impact.amount * 0.15f));
            SubLevel sub = body(level, be.getBlockPos());
            // The bleed origin is stored in plot coordinates so drips follow the body as it moves.
            Vec3 local = sub == null ? Vec3.atCenterOf(be.getBlockPos()) : sub.logicalPose().transformPositionInverse(point);
            data.putDouble("bleedX", local.x); data.putDouble("bleedY", local.y); data.putDouble("bleedZ", local.z);
            be.setChanged();
        }
        state.impacts.clear();
    }

    /**
     * A 24-byte regions array means the part has already been captured.
     */
    private static void captureIfMissing(BlockEntity be){ if(be.getPersistentData().getCompound(DATA).getByteArray("regions").length!=24) capture(be); }

    public static void tick(ServerLevel level) {
        State state = WORLDS.get(level); if (state == null) return;
        // Impacts run first so this tick's deposits and bleed are already in the data the loop
        // reads.
        impacts(level, state);
        // At most 16 drip streams start per tick, shared by all parts.
        int dripBudget = 16;
        // Up to 96 positions are taken from the front and requeued at the back, so large sets
        // rotate over several ticks.
        for (int work = Math.min(96, state.queue.size()); work-- > 0;) {
            // A position no longer in parts is simply not requeued.
            BlockPos pos = state.queue.removeFirst(); BlockEntity be = state.parts.get(pos); if (be == null) continue;
            if (be.isRemoved()) { remove(be); continue; }
            state.queue.addLast(pos);

            CompoundTag data = be.getPersistentData().getCompound(DATA);
            Entity source = owner(be) == null ? null : level.getEntity(owner(be));
            boolean live = source instanceof LivingEntity living && living.isAlive() && !corpse(be) && active(level, living.getUUID());
            // A live, ragdolled owner uses its own coating; otherwise the stored snapshot is used.
            Coating coat = live ? BloodWorld.get(level).coating((LivingEntity)source) : new Coating(data.getCompound("coat"));
            // Drying runs every 20 ticks, and only for coatings that hold blood.
            if (level.getGameTime() % 20L == 0L && coat.total() > 0.001) {
                // dt is the number of ticks since the last update, clamped to 0..72000, which is
                // one hour.
                long dt = Math.clamp(level.getGameTime() - coat.lastTick, 0, 20L * 3600L);
                coat.lastTick = level.getGameTime();

                // Example: with dt 20 and DRY_SECONDS 60, wetness is multiplied by exp(-1/60),
                // about 0.983.
                float dry = (float) Math.exp(-dt / (HematicConfig.DRY_SECONDS.get() * 20.0));
                for (int i = 0; i < 8; i++) coat.wet[i] *= dry;
                Vec3 point = center(be);
                if (FluidTrace.inWater(level, point)) {
                    // In water, 30 percent of the part region's mass is moved into the water and
                    // its wetness drops by 30 percent.
                    int region = region(be); float removed = coat.mass[region] * 0.30f;
                    coat.mass[region] -= removed; coat.wet[region] *= 0.7f;
                    BloodWorld.get(level).dissolve(point, Vec3.ZERO, removed, false, coat.pigments[region]);
                    if (live) { coat.save((LivingEntity) source); BloodWorld.get(level).syncCoat((LivingEntity) source, coat); }
                }
            }
            // Snapshot-based coatings are persisted only through this call.
            sync(be, coat);

            float remaining = data.getFloat("bleed");
            if (remaining > 0.001f && level.getGameTime() % 4L == 0 && dripBudget > 0) {
                // continue skips only the drip; the part has already been requeued.
                SubLevel sub = body(level, pos); if (sub == null) continue;
                Vec3 point = sub.logicalPose().transformPosition(new Vec3(data.getDouble("bleedX"), data.getDouble("bleedY"), data.getDouble("bleedZ")));
                // Each drip takes 15 percent of the remaining bleed, at least 0.035 and never more
                // than what remains. For example, 2 gives 0.3 and 0.1 gives 0.035.
                float amount = Math.min(remaining, Math.max(0.035f, remaining * 0.15f));
                // Drops start at the bleed point with a downward speed of 0.085.
                List<Ballistics.Drop> drops = Ballistics.stream(point.x, point.y, point.z, 0, -0.085, 0, amount, level.random.nextLong(), 3.9f);
                for (Ballistics.Drop drop : drops) drop.pigment = data.getByte("fluid");
                BloodWorld.get(level).spawnDetached(drops, owner(be), point); data.putFloat("bleed", remaining - amount); be.setChanged(); dripBudget--;
            }
        }
    }
}
