/*
 * Runs one dimension's server-side blood simulation. It tracks drops in flight, dripping wounds,
 * coatings on living entities, painted canvases on block faces and wet fronts that run across
 * them, and sends each change to the players near it. Each tick, tick() runs deferred tasks, turns
 * this tick's merged gun hits into blood, lets wounds drip, and moves newly spawned drops from
 * pending into the flying deque. It then steps drops round-robin under step and time budgets,
 * evolves flows, maintains canvases, lets ceilings drip, and flushes water dissolves and changed
 * canvases. A drop ends by coating an entity, staining a shield, dissolving into water, or
 * reaching deposit and paint, which spread its amount over neighbouring canvases in the store and
 * may start a wet front. Brush, mop and foot steps take painted blood back and smear part of it
 * ahead; calls from other threads go through defer and are replayed at the start of tick.
 */
package dev.elrerel.hematic;

import dev.elrerel.hematic.compat.PhysicsSpaces;
import dev.elrerel.hematic.compat.SableCompatibility;
import dev.elrerel.hematic.core.Ballistics;
import dev.elrerel.hematic.core.BloodCanvas;
import dev.elrerel.hematic.core.BrushScrub;
import dev.elrerel.hematic.core.CombatPattern;
import dev.elrerel.hematic.core.GorePattern;
import dev.elrerel.hematic.core.GunPower;
import dev.elrerel.hematic.core.MopScrub;
import dev.elrerel.hematic.core.Splatter;
import dev.elrerel.hematic.core.SurfaceFlow;
import dev.elrerel.hematic.core.SurfaceFrame;
import dev.elrerel.hematic.core.SurfaceWash;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.LoggerFactory;

public final class BloodWorld {
    /**
     * Weakly keyed by level, so an unloaded level's instance does not keep the level alive; only
     * the synchronized static get and unload touch the map.
     */
    private static final Map<ServerLevel, BloodWorld> WORLDS = new WeakHashMap<>();

    /**
     * Creates one instance per level on first use; the constructor binds the level's BloodStore,
     * arrow wounds and edge-spill terrain.
     */
    public static synchronized BloodWorld get(ServerLevel level) {
        return WORLDS.computeIfAbsent(level, BloodWorld::new);
    }

    /**
     * Queue a task for the server thread when called from another thread.
     * Returns whether the task was deferred; otherwise the caller runs it itself.
     */
    public static boolean defer(ServerLevel level, Runnable task) {
        // Returns false when there is no server or the caller is already on the server thread, so
        // the caller runs the task at once; otherwise the task waits in the inbox until the next
        // tick drains it.
        if (level.getServer() == null || level.getServer().isSameThread()) return false;
        get(level).later(task);
        return true;
    }

    private final ServerLevel level;
    /**
     * The one collection in this class filled from other threads; drainInbox empties it at the
     * start of each tick, before any other work.
     */
    private final ConcurrentLinkedQueue<Runnable> inbox = new ConcurrentLinkedQueue<>();
    /**
     * Once set it stays set for the life of this instance, so each world logs at most one
     * deferred-task failure.
     */
    private boolean inboxFailed;

    public void later(Runnable task) {
        inbox.add(task);
    }

    private void drainInbox() {
        // Polls until the queue is empty, so a task queued by another task still runs in the same
        // drain.
        for (Runnable task; (task = inbox.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                // Keep draining; report only the first failure.
                if (!inboxFailed) {
                    inboxFailed = true;
                    LoggerFactory.getLogger("hematic")
                            .warn("Hematic: deferred blood task failed", e);
                }
            }
        }
    }

    /** Whether the entity holds a brush or weapon that carries blood. */
    private static boolean bloodyHands(LivingEntity entity) {
        // Looks at both hands; an empty stack is skipped, and the first bloody item ends the
        // search.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = entity.getItemInHand(hand);
            if (stack.isEmpty()) continue;
            // A brush counts by its own load; any other item counts only when WeaponBlood accepts
            // it and it carries a load above zero.
            if (stack.getItem() instanceof BrushItem
                    ? BrushItem.load(stack) > 0
                    : WeaponBlood.accepts(stack) && WeaponBlood.load(stack) > 0) return true;
        }
        return false;
    }

    /**
     * Whether {@link #entityTick} could do anything for this living tick: the
     * entity has a tracked coating, a saved coating to load on this second, or
     * bloody held items on the tenth-tick rinse check.
     */
    public boolean wantsTick(LivingEntity entity) {
        // Mirrors entityTick's schedule so callers can skip it: a tracked coating always
        // qualifies, the saved-data check only every twentieth tick, and the hand check only on
        // ticks where tickCount mod 10 is 5.
        if (coatings.containsKey(entity.getUUID())) return true;
        // With tickCount 40 a saved "hematic" entry lets the tick through; at tickCount 41 this
        // test is skipped.
        if (entity.tickCount % 20 == 0 && entity.getPersistentData().contains("hematic"))
            return true; // late attach
        // Only one tick in ten reaches the hand check: tickCount 15 goes on to bloodyHands, while
        // tickCount 16 returns false here.
        if (entity.tickCount % 10 != 5) return false;
        return bloodyHands(entity);
    }

    /** Forget a dimension's state on unload. */
    public static synchronized void unload(ServerLevel level) {
        // Drops this level's instance and lets the Sable and physics-space layers forget the
        // level's state; a later get builds a fresh instance.
        WORLDS.remove(level);
        SableCompatibility.unload(level);
        PhysicsSpaces.unload(level);
    }

    /**
     * A drop waiting to be stepped, with the owner entity id (-1 when none), the UUID of a
     * physics-body owner for detached drops, and the last game tick it was simulated for.
     */
    private static final class Flying {
        final Ballistics.Drop drop;
        final int owner;
        final UUID detachedOwner;
        long simulatedTick;

        Flying(Ballistics.Drop drop, int owner, UUID detachedOwner, long simulatedTick) {
            this.drop = drop;
            this.owner = owner;
            this.detachedOwner = detachedOwner;
            this.simulatedTick = simulatedTick;
        }
    }
    /**
     * Stepped round-robin in tick: finished drops leave and unfinished ones go to the back.
     */
    private final ArrayDeque<Flying> flying = new ArrayDeque<>();
    /**
     * Collects drops spawned outside the step loop; tick moves them into flying just before
     * stepping, so the step loop never grows the deque it is walking.
     */
    private final List<Flying> pending = new ArrayList<>();
    /**
     * This tick's water hits, at most six, merged by pigment and nearness; flushDissolves sends
     * and clears them.
     */
    private final List<BloodNetwork.WaterHit> waterHits = new ArrayList<>();
    /**
     * Holds the batch sent at the last flush; empty until the first flush.
     */
    private List<BloodNetwork.WaterHit> lastDissolves = List.of();

    /** Water hits collected so far this tick, not yet sent. */
    public List<BloodNetwork.WaterHit> dissolveSnapshot() {
        // A copy, so later merges into waterHits do not show through.
        return List.copyOf(waterHits);
    }

    public List<BloodNetwork.WaterHit> lastDissolveSnapshot() {
        // Already immutable, since flushDissolves stores it through List.copyOf.
        return lastDissolves;
    }

    private void dissolve(Vec3 p, Vec3 v, float amount, boolean surface) {
        dissolve(p, v, amount, surface, 0);
    }

    /**
     * Blood entering water becomes a dissolve effect. Nearby hits merge only
     * when they share a pigment, so one colour never takes over another.
     */
    public void dissolve(Vec3 p, Vec3 v, float amount,
            boolean surface, int pigment) {
        // Drops amounts at or below 0.001 and NaN or infinite amounts; caps each hit at 128, and
        // scales any velocity longer than 1 down to unit length.
        if (amount <= 0.001f || !Float.isFinite(amount)) return;
        amount = Math.min(128f, amount);
        if (v.lengthSqr() > 1.0) v = v.normalize();
        // The first stored hit with the same pigment closer than 0.6 blocks (0.36 squared) absorbs
        // the new one, keeping its own position, seed and surface flag.
        for (int i = 0; i < waterHits.size(); i++) {
            BloodNetwork.WaterHit h = waterHits.get(i);
            if (h.pigment() != pigment || h.position().distanceToSqr(p) >= 0.36) continue;
            float total = h.amount() + amount;
            // Momentum is the amount-weighted mean: an old hit of 2 moving (0,-1,0) merged with 2
            // moving (1,0,0) gives total 4 and momentum (0.5,-0.5,0).
            Vec3 merged = h.momentum().scale(h.amount() / total)
                    .add(v.scale(amount / total));
            waterHits.set(i, new BloodNetwork.WaterHit(h.position(), merged,
                    Math.min(128f, total), h.seed(), h.surface(), h.pigment()));
            return;
        }
        // A hit that merges nowhere is added only while fewer than six are stored; later unmerged
        // hits this tick are dropped.
        if (waterHits.size() < 6)
            waterHits.add(new BloodNetwork.WaterHit(p, v, amount, level.random.nextLong(), surface,
                    (byte) pigment));
    }

    private void flushDissolves() {
        // Kept before the clear so lastDissolveSnapshot can report what was just sent.
        lastDissolves = List.copyOf(waterHits);
        // Each hit goes in its own packet to players within 72 blocks of that hit, so a player
        // only receives the hits near them.
        for (BloodNetwork.WaterHit hit : waterHits)
            PacketDistributor.sendToPlayersNear(level, null,
                    hit.position().x, hit.position().y, hit.position().z, 72,
                    new BloodNetwork.Dissolves(level.dimension().location(), List.of(hit)));
        waterHits.clear();
    }

    /**
     * Game tick that footWork belongs to; entityTick resets the counter when the time moves on.
     */
    private long footTick = Long.MIN_VALUE;

    /**
     * Footsteps handled so far in the footTick game tick; entityTick stops at eight.
     */
    private int footWork;

    /**
     * Concurrent map keyed by entity UUID; every 200 ticks tick drops entries whose entity is gone
     * or whose coating is empty and not dirty.
     */
    private final Map<UUID, Coating> coatings = new ConcurrentHashMap<>();

    /**
     * Block state each canvas was last shaped against; a different state object makes paint,
     * supportChanged and maintainSurfaces refresh the canvas shape.
     */
    private final Map<SurfaceKey, BlockState> geometry = new HashMap<>();

    /**
     * Game tick each key was last sent; flush sends a key at most once every four ticks, and
     * entries for gone films are pruned every 200 ticks.
     */
    private final Map<SurfaceKey, Long> lastSent = new HashMap<>();

    /** Stained support positions waiting for a geometry and water check. */
    private final Set<BlockPos> changedSupports = new LinkedHashSet<>();

    /** Support positions on moving bodies; served before ordinary changes. */
    private final Set<BlockPos> movingSupports = new LinkedHashSet<>();

    public int queuedSupportChanges() {
        return changedSupports.size() + movingSupports.size();
    }

    public void queueSupportChange(BlockPos changed) {
        // With no films and no flows nothing can be affected; otherwise the changed block and its
        // six neighbours are offered, and each is kept only if blood sits on it.
        if (store.films.isEmpty() && store.flows.isEmpty()) return;
        queueSupportPosition(changed, false);
        for (Direction d : Direction.values())
            queueSupportPosition(changed.relative(d), false);
    }

    /** Queues the changed position and the blocks directly above and below it. */
    public void queueMovingSupportChange(BlockPos changed) {
        // A moving body only queues the column through the block, and these entries are served
        // before ordinary changes.
        if (store.films.isEmpty() && store.flows.isEmpty()) return;
        queueSupportPosition(changed, true);
        queueSupportPosition(changed.above(), true);
        queueSupportPosition(changed.below(), true);
    }

    private void queueSupportPosition(BlockPos pos, boolean moving) {
        // A position already queued as moving is neither queued again nor demoted to the ordinary
        // set.
        if (movingSupports.contains(pos)) return;
        // Shifting x and z right by four gives chunk coordinates; the position counts only if a
        // film key in that chunk or some flow is on exactly this block.
        var films = store.chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        boolean relevant = films != null
                && films.stream().anyMatch(k -> k.pos().equals(pos));
        if (!relevant)
            relevant = store.flows.stream().anyMatch(f -> f.key.pos().equals(pos));
        if (!relevant) return;
        // A moving body overrides ordinary queued work at the same position.
        if (moving && movingSupports.size() < 64) {
            // Moving entries are capped at 64 and both sets together at 256: the position leaves
            // the ordinary set, and if the total is still full the oldest ordinary entry is
            // evicted, since LinkedHashSet iterates in insertion order. Past 64 moving entries the
            // position falls through to the ordinary set.
            changedSupports.remove(pos);
            if (queuedSupportChanges() >= 256 && !changedSupports.isEmpty())
                changedSupports.remove(changedSupports.iterator().next());
            if (queuedSupportChanges() < 256) movingSupports.add(pos.immutable());
            return;
        }
        // Ordinary changes are dropped without notice once both sets hold 256 positions.
        if (queuedSupportChanges() < 256) changedSupports.add(pos.immutable());
    }

    /**
     * Takes positions in insertion order and removes each before handling it; a position in an
     * unloaded chunk still costs one unit of budget and is discarded. Returns the unused budget.
     */
    private int updateSupportQueue(Set<BlockPos> queue, int budget) {
        if (queue.isEmpty()) return budget;
        var it = queue.iterator();
        while (it.hasNext() && budget > 0) {
            BlockPos pos = it.next();
            it.remove();
            budget--;
            // supportChanged with remove false reseats, dissolves or reshapes the blood on that
            // block.
            if (!level.hasChunkAt(pos)) continue;
            supportChanged(pos, false);
        }
        return budget;
    }

    private void updateChangedSupports() {
        // The moving set is served first from a shared budget of 32 per tick; with 20 moving
        // entries queued, 12 ordinary ones are handled.
        int budget = updateSupportQueue(movingSupports, 32);
        if (budget > 0) updateSupportQueue(changedSupports, budget);
    }

    /**
     * A bleeding wound: reserve still to drip, current world position, offset from the entity and
     * the body yaw when that offset was taken, optional physics anchor, next drip tick, end tick
     * of a fast stream, outward push, owner id and pigment.
     */
    private static final class Wound {
        float remaining;
        float yaw;
        Vec3 position;
        Vec3 offset;
        SableCompatibility.Anchor anchor;
        long next;
        long streamUntil;
        Vec3 outward = Vec3.ZERO;
        int owner;

        int pigment;

        Wound(float r, Vec3 p, int o) {
            remaining = r;
            position = p;
            owner = o;
        }
    }

    /**
     * Keyed by entity UUID and capped at 32 entries by wound(); an entry leaves once its reserve
     * falls below 0.001.
     */
    private final Map<UUID, Wound> wounds = new HashMap<>();

    /**
     * Last brush contact per player, used to derive smear motion; entries older than 200 ticks are
     * pruned.
     */
    private final Map<UUID, Brush> brushes = new HashMap<>();

    private record Brush(Vec3 position, long tick, ToolgunMode mode) {}

    /**
     * Explosion centres by entity id; an entry counts only during the game tick it was recorded
     * in.
     */
    private final Map<Integer, Blast> blasts = new HashMap<>();

    private record Blast(Vec3 center, long tick) {}

    /**
     * Linked so flushInjuries handles victims in order of their first hit; at most 64 keys per
     * tick.
     */
    private final Map<ShotKey, Injury> injuries = new LinkedHashMap<>();
    /**
     * Terrain view that flow evolution and edge spills use for pulls and spills.
     */
    private final EdgeSpill.Terrain terrain;

    /** Drops in flight or waiting to start. */
    public int dropletCount() {
        return flying.size() + pending.size();
    }

    /** How many more drops may be spawned now. */
    public int remainingDropCapacity() {
        // The configured maximum is capped at 96 before drops already flying or pending are
        // subtracted: with a setting of 200 and 80 drops live, 16 more fit. Never below zero.
        return Math.max(0, Math.min(96, HematicConfig.MAX_DROPS.get()) - dropletCount());
    }

    /** Remembers this tick's explosion centre for each affected living entity. */
    public void rememberExplosion(Vec3 center, List<Entity> affected) {
        long tick = level.getGameTime();
        // Entries from other ticks are cleared first, so the map only holds this tick's blast.
        blasts.entrySet().removeIf(entry -> entry.getValue().tick != tick);
        for (Entity entity : affected) {
            // Non-living entities are skipped; once 128 entries exist, only ids already present
            // are updated.
            if (!(entity instanceof LivingEntity)
                    || blasts.size() >= 128 && !blasts.containsKey(entity.getId())) continue;
            blasts.put(entity.getId(), new Blast(center, tick));
        }
    }

    public Vec3 explosionCenter(int entity) {
        // Consumes the entry, so a second call for the same entity in the same tick returns null.
        Blast b = blasts.remove(entity);
        return b == null || b.tick != level.getGameTime() ? null : b.center;
    }

    /**
     * Hits from one shooter on one victim within a tick merge into a single injury.
     */
    private record ShotKey(UUID victim, int shooter) {}

    /**
     * Merged state for a ShotKey: the representative hit, summed wound and damage, and a power
     * group that collects each bullet's id and power.
     */
    private static final class Injury {
        GunCompatibility.Hit hit;
        float amount;
        float damage;

        final GunPower.Group power = new GunPower.Group();

        Injury(GunCompatibility.Hit hit, float amount, float damage) {
            this.hit = hit;
            this.amount = amount;
            this.damage = damage;
            power.add(hit.bullet().getId(), hit.power());
        }
    }

    /** Merges this tick's gun hits by victim and shooter; flushed once per tick. */
    public void gunInjury(GunCompatibility.Hit hit, float wound, float damage) {
        // The first hit for a key creates the entry unless 64 already exist, in which case the hit
        // is dropped; later hits add their power and sum wound (capped at 96) and damage (capped
        // at 100).
        int shooter = hit.shooter();
        ShotKey key = new ShotKey(hit.victim().getUUID(), shooter);
        Injury existing = injuries.get(key);
        if (existing == null) {
            if (injuries.size() < 64) injuries.put(key, new Injury(hit, wound, damage));
            return;
        }
        existing.power.add(hit.bullet().getId(), hit.power());
        existing.amount = Math.min(96f, existing.amount + wound);
        existing.damage = Math.min(100f, existing.damage + damage);
        GunCompatibility.Hit old = existing.hit;
        // The new hit replaces the kept one only when it is a headshot and the kept one is not;
        // otherwise the first hit's bullet, position, direction, power and exit stay.
        GunCompatibility.Hit selected = hit.head() && !old.head() ? hit : old;
        // Head and shotgun flags are ORed over all merged hits, while tick and shooter come from
        // the newest hit.
        existing.hit = new GunCompatibility.Hit(selected.bullet(), selected.victim(), selected.position(),
                selected.direction(), hit.head() || old.head(), hit.shotgun() || old.shotgun(),
                hit.tick(), hit.shooter(), selected.power(), selected.exit());
    }

    /**
     * Turns each merged injury into an entry coating, an exit spray, a combat pattern, a wound
     * reserve and sometimes head gore, then clears the map for the next tick.
     */
    private void flushInjuries() {
        for (Injury injury : injuries.values()) {
            GunCompatibility.Hit hit = injury.hit;
            LivingEntity victim = hit.victim();
            int pigment = EntityBlood.profile(victim).ordinal();
            // Caps the wound by damage: damage 16 gives 2.5 + 1.6·4 = 8.9, so a summed wound of 12
            // becomes 8.9.
            float damageWound = Math.min(injury.amount,
                    2.5f + 1.6f * (float) Math.sqrt(Math.max(0f, injury.damage)));
            // Scaled by the power group's volume for this damage and by 1.12 on headshots, capped
            // at 96.
            float trueWound = Math.min(96f, damageWound * injury.power.volumeScale(injury.damage)
                    * (hit.head() ? 1.12f : 1f));
            // A zero or near-zero direction falls back to +Z, so the exit and ray maths never
            // normalise a zero vector.
            Vec3 d = hit.direction().lengthSqr() > 1.0e-10
                    ? hit.direction().normalize() : new Vec3(0, 0, 1);
            Vec3 inward = hit.position();
            // Uses the hit's own exit when it has one, otherwise computes one from the victim,
            // entry point and direction.
            Vec3 exit = hit.exit() != null ? hit.exit() : GunCompatibility.exit(victim, inward, d);
            float strength = injury.power.strength(injury.damage);
            // Splits trueWound: 18% is kept to drip, 13% (divided by stain scale) coats the entry,
            // the spray takes at most 2.5, and combat gets 87% minus reserve and what the spray
            // painted. For trueWound 10 and strength 0.5: reserve 1.8, spray up to 1.4, combat 8.7
            // − 1.8 − 1.4 = 5.5.
            float reserve = trueWound * 0.18f;
            coat(victim, inward, trueWound * 0.13f / EntityBlood.stainScale(victim), pigment);
            float painted = throughSpray(exit, d, Math.min(2.5f, trueWound * (0.1f + 0.08f * strength)),
                    strength, pigment, victim);
            CombatPattern.Kind pattern = hit.impact().kind();
            combat(new CombatImpact(pattern, exit, d, d.cross(new Vec3(0, 1, 0))),
                    Math.max(0f, trueWound * 0.87f - reserve - painted), strength,
                    victim.getId(), level.random.nextLong(), pigment);
            wound(victim, reserve, inward, pigment);
            // Head gore needs damage of at least 8, or at least 4 when the victim is dying; energy
            // is damage/12 capped at 1, and size is 1 for a 0.6 × 1.8 box.
            if (hit.head() && (injury.damage >= 8f || victim.isDeadOrDying() && injury.damage >= 4f))
                gore(GorePattern.Kind.HEAD, exit, d, Math.min(1f, injury.damage / 12f),
                        (float) Math.sqrt(victim.getBbWidth() * victim.getBbHeight() / 1.08), pigment);
        }
        injuries.clear();
    }

    /**
     * Sprays exit-wound blood onto the blocks behind the victim; returns the
     * amount deposited.
     */
    public float throughSpray(Vec3 exit, Vec3 direction, float amount, float strength,
            int pigment, Entity ignored) {
        // The negated test also rejects NaN amounts.
        if (!(amount > 0f) || exit == null) return 0f;
        // Reach grows from 3 blocks at strength 0 to 12 at strength 1.
        double span = 3 + strength * 9;
        long seed = level.random.nextLong();
        RandomSource random = level.random;
        // Collider shapes only, fluids ignored, with the victim as the clip context's entity.
        BlockHitResult hit = level.clip(new ClipContext(exit, exit.add(direction.scale(span)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ignored));
        // If the centre ray finds no block, nothing is sprayed, even where a side ray might have
        // hit.
        if (hit.getType() != HitResult.Type.BLOCK) return 0f;
        // Full strength at the exit, falling linearly with distance and floored at 0.2: span 6 and
        // a hit 3 blocks away give 0.5.
        float nearness = (float) Math.max(0.2, 1.0 - hit.getLocation().distanceTo(exit) / span);
        float used = 0f;
        Vec3 velocity = direction.scale(0.35 + strength * 0.45);
        // The centre hit receives 55% of the amount times nearness.
        float first = amount * 0.55f * nearness;
        deposit(hit, first, velocity, seed, pigment);
        used += first;
        // Three to six side rays; their spread narrows from 0.2 at strength 0 to 0.07 at strength
        // 1.
        int rays = 3 + Math.round(strength * 3f);
        double spread = 0.07 + 0.13 * (1 - strength);
        for (int i = 0; i < rays; i++) {
            Vec3 ray = direction.add(random.nextGaussian() * spread, random.nextGaussian() * spread,
                    random.nextGaussian() * spread).normalize();
            BlockHitResult receiver = level.clip(new ClipContext(exit, exit.add(ray.scale(span)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ignored));
            if (receiver.getType() == HitResult.Type.BLOCK) {
                // Side rays share 45% times nearness, each randomised between 0.5 and 1.5 of its
                // share, so the total can land above or below that share.
                float part = amount * 0.45f / rays * nearness * (0.5f + random.nextFloat());
                // Seeds step by 31 per ray so each side splatter gets its own shape.
                deposit(receiver, part, ray.scale(0.35 + strength * 0.45), seed + i * 31L, pigment);
                used += part;
            }
        }
        // Sums the amounts handed to deposit; flushInjuries subtracts this from the combat share.
        return used;
    }

    public int pendingGunInjuries() { return injuries.size(); }

    /** Sends a gore effect to players near the origin. */
    public void gore(GorePattern.Kind kind, Vec3 origin, Vec3 direction, float energy, float size,
                     int pigment) {
        // A null or non-finite origin sends nothing.
        if (origin == null || !Double.isFinite(origin.lengthSqr())) return;
        // A null, non-finite or near-zero direction becomes (0, 0.2, 1) before normalising.
        Vec3 forwards = direction != null && Double.isFinite(direction.lengthSqr())
                && direction.lengthSqr() >= 1.0e-6 ? direction.normalize() : new Vec3(0, .2, 1);
        // Sent to players within 64 blocks, with energy clamped to 0–1, size to 0.5–1.8 and a
        // fresh random seed for the client.
        PacketDistributor.sendToPlayersNear(level, null, origin.x, origin.y, origin.z, 64,
                new BloodNetwork.Gore(level.dimension().location(), (byte) kind.ordinal(), origin,
                        forwards, Math.clamp(energy, 0f, 1f), Math.clamp(size, .5f, 1.8f),
                        level.random.nextLong(), (byte) pigment));
    }

    /**
     * Spreads an explosion death: rays outward from the body paint nearby
     * blocks, the floor below gets a pool, and nearby living entities are coated.
     */
    public void blastDeath(LivingEntity victim, Vec3 explosionCentre,
                           float wound, int pigment) {
        // Away points from the explosion to the body centre; with no centre, or one at the body,
        // it is straight up.
        Vec3 centre = victim.getBoundingBox().getCenter();
        Vec3 away = explosionCentre == null ? new Vec3(0, 1, 0) : centre.subtract(explosionCentre);
        away = away.lengthSqr() < .0001 ? new Vec3(0, 1, 0) : away.normalize();
        // Body scale is 1 for a 0.6 × 1.8 box and clamped to 0.5–1.8.
        float scale = (float) Math.clamp(Math.sqrt(
                victim.getBbWidth() * victim.getBbHeight() / 1.08), .5, 1.8);
        var random = level.random;
        long seed = random.nextLong();
        // Ten rays share 45% of the wound; each share shrinks by up to 55% with hit distance and
        // is randomised between 0.6 and 1.4.
        int rays = 10;
        float toBody = wound * .45f;
        // Ray reach grows with body size: scale 1 reaches 3.8 blocks.
        double distance = 2.2 + scale * 1.6;
        for (int i = 0; i < rays; i++) {
            Vec3 ray = new Vec3(random.nextGaussian(), random.nextGaussian() * .7, random.nextGaussian());
            // A random direction is pushed 0.85 toward away and tilted slightly down, then
            // renormalised; a degenerate result falls back to away.
            ray = ray.lengthSqr() < 1.0e-6 ? away : ray.normalize().add(away.scale(.85))
                    .add(0, -.15, 0);
            ray = ray.lengthSqr() < 1.0e-6 ? away : ray.normalize();
            BlockHitResult hit = level.clip(new ClipContext(centre, centre.add(ray.scale(distance)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, victim));
            if (hit.getType() == HitResult.Type.BLOCK)
                deposit(hit, (float) (toBody / rays
                                * (1 - .55 * hit.getLocation().distanceTo(centre) / distance)
                                * (.6 + random.nextDouble() * .8)), ray.scale(.45),
                        seed + i * 7919L, pigment);
        }
        // A ray 2.5 blocks straight down puts 18% of the wound as a slow pool on the floor below.
        BlockHitResult ground = level.clip(new ClipContext(centre, centre.add(0, -2.5, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, victim));
        if (ground.getType() == HitResult.Type.BLOCK)
            deposit(ground, wound * .18f, new Vec3(0, -.05, 0), seed ^ 0x9e37L, pigment);
        // Nearby living entities get coated on the side facing the body; closer ones get more.
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                victim.getBoundingBox().inflate(3.5), candidate -> candidate != victim
                        && candidate.isAlive() && !candidate.isSpectator()
                        && !candidate.getType().is(Hematic.BLOODLESS))) {
            Vec3 point = other.getBoundingBox().getCenter();
            double separation = point.distanceTo(centre);
            // The box query is a square of 3.5; this keeps only entities whose centres are truly
            // within 3.5 blocks.
            if (separation >= 3.5) continue;
            // Coats the point half the other's width from its centre toward the body, so the side
            // facing the blast gets the stain; the amount is 6% of the wound at the body, falling
            // linearly to zero at 3.5 blocks.
            coat(other, point.add(centre.subtract(point).normalize().scale(other.getBbWidth() * .5)),
                    (float) (wound * .06 * (1 - separation / 3.5)), pigment);
        }
        // Combat gets 37% of the wound at full strength, reusing the body seed.
        combat(new CombatImpact(CombatPattern.Kind.EXPLOSION, centre, away,
                        away.cross(new Vec3(0, 1, 0))), wound * .37f, 1f,
                victim.getId(), seed, pigment);
        // Gore energy is wound/30, capped at 1.
        gore(GorePattern.Kind.BLAST, centre, away, Math.min(1f, wound / 30f), scale, pigment);
    }

    public void combat(CombatImpact event, float amount, float strength, int owner, long seed) {
        combat(event, amount, strength, owner, seed, 0);
    }

    public void combat(CombatImpact event, float amount, float strength, int owner, long seed,
                       int pigment) {
        // Skip building the pattern when no drop could be spawned.
        if (remainingDropCapacity() == 0) return;
        // Arcade spatter throws more blood.
        boolean arcade = HematicConfig.SPATTER.get()
                == HematicConfig.SpatterStyle.ARCADE;
        // Arcade style throws 1.4 times the amount, capped at 96.
        if (arcade) amount = Math.min(96f, amount * 1.4f);
        // The pattern builds its drop list from kind, origin, direction and tangent; then each
        // drop is stamped with the pigment.
        List<Ballistics.Drop> drops = CombatPattern.emit(
                event.kind(), event.origin(), event.direction(), event.tangent(),
                amount, strength, seed, arcade);
        for (Ballistics.Drop drop : drops) drop.pigment = (byte) pigment;
        // spawnImpact never anchors these drops to the owner's moving position.
        spawnImpact(drops, owner, event.origin());
    }

    /**
     * Lists drops of one owner, in flight or pending, as snapshots; age, anchored flag and
     * previous position are copied onto each snapshot afterwards.
     */
    public List<Ballistics.Drop> flightSnapshot(int owner) {
        return Stream.concat(flying.stream(), pending.stream())
                .filter(f -> f.owner == owner)
                .map(f -> {
                    Ballistics.Drop s = f.drop.snapshot();
                    s.age = f.drop.age;
                    s.anchored = f.drop.anchored;
                    s.ox = f.drop.ox;
                    s.oy = f.drop.oy;
                    s.oz = f.drop.oz;
                    return s;
                })
                .toList();
    }

    public final ArrowWounds arrows;
    public final BloodStore store;

    /**
     * Private; instances come only from get.
     */
    private BloodWorld(ServerLevel level) {
        this.level = level;
        this.store = BloodStore.get(level);
        this.arrows = new ArrowWounds(level, this);
        this.terrain = EdgeSpill.of(level);
    }

    /**
     * Creates the coating on first use from the entity; entries live in coatings until tick's
     * periodic pruning.
     */
    public Coating coating(LivingEntity entity) {
        return coatings.computeIfAbsent(entity.getUUID(), id -> new Coating(entity));
    }

    public void coat(LivingEntity entity, Vec3 point, float amount) {
        coat(entity, point, amount, 0);
    }

    /**
     * Puts 70% on the region hit, 12% on the region below it (or the same region again when there
     * is none) and 18% on region 7, all fully wet, then saves to the entity and syncs players.
     */
    public void coat(LivingEntity entity, Vec3 point, float amount, int pigment) {
        Coating coat = coating(entity);
        int region = bodyRegion(entity, point);
        int secondary = regionBelow(region, entity, point);
        coat.add(region, amount * .7f, 1.0f, pigment);
        coat.add(secondary < 0 ? region : secondary, amount * .12f, 1.0f, pigment);
        coat.add(7, amount * .18f, 1.0f, pigment);
        coat.lastTick = level.getGameTime();
        coat.save(entity);
        syncCoat(entity, coat);
    }

    /**
     * Maps a hit into body space: height as a fraction of box height, then sideways and forward
     * offsets in half-widths, from yBodyRot. At yaw 0 forward is +Z, so a hit 0.3 in front of a
     * 0.6-wide body gives a forward value of 1.
     */
    private static double[] bodyFrame(LivingEntity entity, Vec3 hit) {
        double yaw = Math.toRadians(entity.yBodyRot);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        double lx = hit.x - entity.getX(), lz = hit.z - entity.getZ();
        double half = Math.max(.05, entity.getBbWidth() * .5);
        return new double[]{ (hit.y - entity.getY()) / Math.max(.1, entity.getBbHeight()),
                (lx * rx + lz * rz) / half, (lx * fx + lz * fz) / half };
    }

    /**
     * Above 77% height is region 0; below 42% is leg region 4 or 5 by side, with a coin toss
     * within 0.12 half-widths of centre; sideways beyond 0.62 is arm region 2 or 3; otherwise
     * torso. A hit at height 0.5 and side 0.8 gives 2.
     */
    private int bodyRegion(LivingEntity entity, Vec3 hit) {
        double[] p = bodyFrame(entity, hit);
        if (p[0] > .77) return 0;               // head
        if (p[0] < .42) return p[1] > .12 ? 4 : p[1] < -.12 ? 5 : level.random.nextBoolean() ? 4 : 5;
        if (Math.abs(p[1]) > .62) return p[1] > 0 ? 2 : 3;
        return p[2] < -.25 ? 6 : 1;             // back or front torso
    }

    /**
     * Region 0 drains into the torso region on the same front or back side, torso regions into the
     * leg on their side; any other region returns -1.
     */
    private static int regionBelow(int region, LivingEntity entity, Vec3 hit) {
        double[] p = bodyFrame(entity, hit);
        return switch (region) {
            case 0 -> p[2] < -.25 ? 6 : 1;
            case 1, 6 -> p[1] >= 0 ? 4 : 5;
            default -> -1;
        };
    }

    /**
     * Sends the packed coating to players tracking the entity and to the entity itself, then
     * clears dirty.
     */
    public void syncCoat(LivingEntity entity, Coating coat) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new BloodNetwork.Coat(level.dimension().location(), entity.getId(), coat.packed()));
        coat.dirty = false;
    }

    /**
     * Builds a burst of drops from raw coordinates and spawns them, anchored to the owner when
     * possible.
     */
    public void burst(Vec3 origin, Vec3 direction, float amount, int owner, long seed) {
        spawn(Ballistics.burst(origin.x, origin.y, origin.z, direction.x, direction.y, direction.z, amount, seed),
                owner, origin);
    }

    /**
     * Bleeds from 35% of the body height, in the entity's profile pigment.
     */
    public void wound(LivingEntity entity, float amount) {
        wound(entity, amount, entity.position().add(0, entity.getBbHeight() * .35, 0),
                EntityBlood.profile(entity).ordinal());
    }

    public void wound(LivingEntity entity, float amount, Vec3 inward, int pigment) {
        final float MAX_RESERVE = 96f;
        // Rejects non-finite or non-positive amounts and a missing or non-finite entry point.
        if (!Float.isFinite(amount) || amount <= 0f || inward == null
                || !Double.isFinite(inward.lengthSqr())) return;
        // At most 32 bleeding entities; an existing wound always accumulates.
        if (wounds.size() >= 32 && !wounds.containsKey(entity.getUUID())) return;
        // A new wound starts empty at the default spot; the fields below then move it to the entry
        // point.
        Wound wound = wounds.computeIfAbsent(entity.getUUID(), id ->
                new Wound(0f, entity.position().add(0, entity.getBbHeight() * .35, 0), entity.getId()));
        // The reserve sums across calls and is capped at 96.
        wound.remaining = Math.min(MAX_RESERVE, wound.remaining + amount);
        wound.position = inward;
        // Anchor, offset and yaw are refreshed on every call, so tickWounds can follow the entity
        // as it moves and turns.
        wound.anchor = SableCompatibility.anchor(level, entity.getUUID(), inward);
        wound.offset = inward.subtract(entity.position());
        wound.yaw = entity.yBodyRot;
        wound.pigment = pigment;
    }

    // Blood still waiting to drip from the entity's wound.
    public float woundReserve(LivingEntity entity) {
        var wound = wounds.get(entity.getUUID());
        return wound == null ? 0f : wound.remaining;
    }

    /** Adds to the wound and makes it bleed as a fast stream pushed outward for a while. */
    public void arrowBleed(LivingEntity entity, float amount, Vec3 inward, Vec3 outward, int pigment) {
        // wound() may refuse the entity through the 32-wound cap or bad input, hence the null
        // check.
        wound(entity, amount, inward, pigment);
        Wound wound = wounds.get(entity.getUUID());
        if (wound == null) return;
        // Streams for 36 ticks, starting this tick, pushed outward by 0.035 per tick.
        wound.streamUntil = level.getGameTime() + 36;
        wound.next = level.getGameTime();
        wound.outward = outward.normalize().scale(.035);
    }

    /**
     * Moves each wound with its body, drips on schedule, and removes wounds whose reserve is
     * spent.
     */
    private void tickWounds() {
        Iterator<Map.Entry<UUID, Wound>> iterator = wounds.entrySet().iterator();
        long tick = level.getGameTime();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Wound> e = iterator.next();
            Wound w = e.getValue();
            Entity entity = level.getEntity(e.getKey());
            // A missing anchor is retried every tick.
            if (w.anchor == null)
                w.anchor = SableCompatibility.anchor(level, e.getKey(), w.position);
            // While the anchor resolves, the wound follows the physics body; otherwise the stored
            // offset is rotated by the change in body yaw since it was taken.
            Vec3 transformed = SableCompatibility.position(level, w.anchor);
            if (transformed != null) {
                w.position = transformed; // follow the physics body
            } else {
                w.anchor = null;
                if (entity instanceof LivingEntity living) {
                    Vec3 local = w.offset.yRot((float) Math.toRadians(w.yaw - living.yBodyRot));
                    if (living.isDeadOrDying()) {
                        // Over the first 12 death ticks the offset height eases toward at most
                        // 0.12: at deathTime 5 the factor is 0.5, so 1.0 becomes 0.56.
                        double fall = Math.min(1, (living.deathTime + 1) / 12.0);
                        local = new Vec3(local.x, local.y + (Math.min(local.y, .12) - local.y) * fall, local.z);
                    }
                    w.position = entity.position().add(local);
                }
            }
            // Position updates every tick; drips wait for the next scheduled tick.
            if (tick < w.next) continue;

            // A stream drips every 2 ticks, taking 7.5% of the reserve with a floor of 0.025;
            // otherwise every 4 ticks, 13% with a floor of 0.08. Never more than remains: a
            // reserve of 10 drips 1.3, a reserve of 0.05 drips all of it.
            boolean rapid = tick < w.streamUntil;
            w.next = tick + (rapid ? 2 : 4);
            float drip = Math.min(w.remaining,
                    Math.max(rapid ? .025f : .08f, w.remaining * (rapid ? .075f : .13f)));
            if (entity == null && transformed == null) {
                // No body and no anchor left: release the rest at once.
                drip = w.remaining;
            }
            w.remaining -= drip;
            // Stream drops start almost at the wound; ordinary drips spread over 0.18 blocks.
            double spread = rapid ? .018 : .18;
            Vec3 at = w.position.add((level.random.nextDouble() - .5) * spread, 0,
                    (level.random.nextDouble() - .5) * spread);
            // Drops inherit some of the body's motion; a stream is also pushed outward.
            Vec3 inherited = entity != null ? entity.getDeltaMovement().scale(.45) : Vec3.ZERO;
            // The outward push is rotated by the yaw change, just like the position offset.
            if (rapid) inherited = inherited.add(entity instanceof LivingEntity living
                    ? w.outward.yRot((float) Math.toRadians(w.yaw - living.yBodyRot)) : w.outward);
            // Only emit drops in loaded chunks.
            if (level.hasChunkAt(BlockPos.containing(at))) {
                // Drops fall at 0.085 plus, while streaming, the inherited vertical speed.
                List<Ballistics.Drop> streamDrops = Ballistics.stream(at.x, at.y, at.z,
                        inherited.x, -.085 + (rapid ? inherited.y : 0), inherited.z,
                        drip, level.random.nextLong(), 3.9f);
                for (Ballistics.Drop droplet : streamDrops) droplet.pigment = (byte) w.pigment;
                // Anchored wounds spawn detached drops keyed by the entity UUID instead of its id.
                if (transformed == null) spawn(streamDrops, w.owner, at);
                else spawnDetached(streamDrops, e.getKey(), at);
            }
            if (w.remaining < .001) iterator.remove();
        }
    }

    /**
     * When the owner entity is active in Sable its UUID rides along as the detached owner; drops
     * may be anchored to the owner.
     */
    public void spawn(List<Ballistics.Drop> drops, int owner, Vec3 origin) {
        Entity entityOrigin = level.getEntity(owner);
        spawn(drops, owner, origin, entityOrigin != null && SableCompatibility.active(level, entityOrigin.getUUID())
                ? entityOrigin.getUUID() : null, true);
    }

    /** Like {@link #spawn(List, int, Vec3)}, but the drops are never anchored to the owner. */
    public void spawnImpact(List<Ballistics.Drop> drops, int owner, Vec3 origin) {
        Entity entityOrigin = level.getEntity(owner);
        spawn(drops, owner, origin, entityOrigin != null && SableCompatibility.active(level, entityOrigin.getUUID())
                ? entityOrigin.getUUID() : null, false);
    }

    /** Spawns drops that belong to a physics body rather than to a living entity id. */
    public void spawnDetached(List<Ballistics.Drop> drops, UUID detachedOwner, Vec3 origin) {
        // Owner id -1, so no entity is ignored by id and nothing is anchored.
        spawn(drops, -1, origin, detachedOwner, false);
    }

    /**
     * Converts drops into the frame of the body at the origin, queues them as pending and
     * announces them to nearby players.
     */
    private void spawn(List<Ballistics.Drop> drops, int owner, Vec3 origin,
                       UUID detachedOwner, boolean ownerAnchored) {
        // Nothing is spawned once the cap is reached.
        int capacity = remainingDropCapacity();
        if (capacity <= 0) return;
        // Excess volume is folded round-robin into the kept drops: capacity 3 and five drops add
        // drop 3's volume to drop 0 and drop 4's to drop 1.
        if (drops.size() > capacity) {
            // Fold the volume of the excess drops into the kept ones.
            List<Ballistics.Drop> compact = new ArrayList<>(drops.subList(0, capacity));
            for (int i = capacity; i < drops.size(); i++)
                compact.get((i - capacity) % capacity).volume += drops.get(i).volume;
            drops = compact;
        }
        // Both queries use the block containing the unconverted origin.
        boolean movingFrame = PhysicsSpaces.moving(level, BlockPos.containing(origin));
        // Convert the origin into the frame of the body at that position.
        SurfaceFrame projector = PhysicsSpaces.frame(level, BlockPos.containing(origin), 1);
        Vec3 physicalOrigin = projector.point(origin);
        // On a moving body each drop's position and velocity are projected; the previous position
        // is set to the same point, so the first step starts there.
        if (movingFrame) {
            // Drops on a moving body are converted into the same frame.
            for (Ballistics.Drop drop : drops) {
                Vec3 p = projector.point(new Vec3(drop.x, drop.y, drop.z));
                Vec3 v = projector.vector(new Vec3(drop.vx, drop.vy, drop.vz));
                drop.x = drop.ox = p.x; drop.y = drop.oy = p.y; drop.z = drop.oz = p.z;
                drop.vx = v.x; drop.vy = v.y; drop.vz = v.z;
            }
        }
        // The packet below is routed by the converted origin.
        origin = physicalOrigin;
        Entity emitter = level.getEntity(owner);
        boolean detached = detachedOwner != null;
        Vec3 originLocal = emitter == null ? Vec3.ZERO
                : PhysicsSpaces.world(level, emitter.position());
        for (Ballistics.Drop drop : drops) {
            // Jet drops keep their offset from the owner and start from its position.
            if (ownerAnchored && drop.jet != 0 && emitter != null && !detached) {
                // Only jet drops from an ownerAnchored, non-detached spawn with a living emitter
                // keep an offset from it; stepFlying re-bases them on their first step.
                drop.anchored = true;
                drop.anchorX = drop.x - originLocal.x;
                drop.anchorY = drop.y - originLocal.y;
                drop.anchorZ = drop.z - originLocal.z;
            }
            // simulatedTick is one behind, so the next tick steps each new drop once.
            pending.add(new Flying(drop, owner, detachedOwner, level.getGameTime() - 1));
        }
        // Detached spawns report owner -1 and send the body UUID; clients get snapshots, not the
        // live drops.
        BloodNetwork.Drops packet = new BloodNetwork.Drops(level.dimension().location(),
                detached ? -1 : owner, drops.stream().map(Ballistics.Drop::snapshot).toList(), detachedOwner,
                ownerAnchored && !detached);
        PacketDistributor.sendToPlayersNear(level, null, origin.x, origin.y, origin.z, 72, packet);
    }

    /**
     * Applies one toolgun contact: erase, wash and dry clear nearby flows, then every tile in
     * reach is edited by mode, and a smear repaints what it lifted.
     */
    public void brush(UUID player, ToolgunMode mode, BlockHitResult hit, float radius, float strength) {
        SurfaceKey baseKey = SurfaceKey.of(hit);
        Vec3 point = hit.getLocation();
        long tick = level.getGameTime();
        // put returns the previous contact, which gives the stroke's motion.
        var previousBrush = brushes.put(player, new Brush(point, tick, mode));
        // Motion counts only for the same mode within 8 ticks.
        Vec3 motion = previousBrush != null && previousBrush.mode == mode
                && tick - previousBrush.tick < 8
                ? point.subtract(previousBrush.position) : Vec3.ZERO;
        // A teleported or re-aimed brush must not smear from a far-off previous contact.
        if (motion.lengthSqr() > 4) motion = Vec3.ZERO;
        // Erase, wash and dry remove flows near the brush.
        if (mode == ToolgunMode.ERASE || mode == ToolgunMode.WASH || mode == ToolgunMode.DRY) {
            // Flows on the same face within the radius are removed; drying first paints their
            // reserve with wetness 0.
            var it = store.flows.iterator();
            while (it.hasNext()) {
                SurfaceFlow flow = it.next();
                if (flow.key.face() == baseKey.face() && flow.key.point(flow.u, flow.v).distanceToSqr(point) < radius * radius) {
                    // Drying leaves the flow's reserve behind as dry blood.
                    if (mode == ToolgunMode.DRY)
                        paint(flow.key, flow.shape(), flow.reserve, 0, 0, 0, flow.pigment);
                    it.remove();
                }
            }
            // Marks the store dirty even when no flow was removed.
            store.setDirty();
        }
        float recovered = 0f, recoveredWet = 0f, dominant = 0f;
        int recoveredPigment = 0;
        // Keeps tiles on the same face, within 0.02 of the same plane, whose centre lies within
        // radius + 0.72 of the point.
        for (Map.Entry<SurfaceKey, BloodCanvas> entry : nearby(point, radius)) {
            SurfaceKey key = entry.getKey();
            // Same face, same plane and within reach of the brush.
            if (key.face() != baseKey.face()
                    || Math.abs(key.point(.5, .5).subtract(point).dot(key.normal())) > .02
                    || key.point(.5, .5).distanceTo(point) > radius + .72) continue;
            BloodCanvas blood = entry.getValue();
            // Ages first, so drying is current before liquid is read or changed.
            blood.age(tick, HematicConfig.DRY_SECONDS.get() * 20);
            // u and v can lie outside 0–1 on neighbouring tiles; the edits below use them as
            // given.
            double u = key.u(point), v = key.v(point);
            if (mode == ToolgunMode.ERASE || mode == ToolgunMode.WASH || mode == ToolgunMode.SMEAR) {
                // A smear with almost no motion (under about 0.0045 blocks) is skipped.
                if (mode == ToolgunMode.SMEAR && motion.lengthSqr() < .00002) continue;
                // Washing makes all blood inside the radius liquid before removal.
                if (mode == ToolgunMode.WASH) for (int y = 0; y < BloodCanvas.N; y++)
                    for (int x = 0; x < BloodCanvas.N; x++)
                        if (Math.hypot((x + .5) / BloodCanvas.N - u, (y + .5) / BloodCanvas.N - v) < radius)
                            blood.liquid[x + y * BloodCanvas.N] = blood.mass[x + y * BloodCanvas.N];
                // Pull strength is 0.45 of strength for smear and 0.24 otherwise, clamped to
                // 0.01–0.85; strength 1 erase gives 0.24.
                BloodCanvas.Removed cut = blood.extract(u, v, radius, (float) Math.clamp(
                        strength * (mode == ToolgunMode.SMEAR ? .45 : .24), .01, .85),
                        mode == ToolgunMode.SMEAR);
                // The smear takes the pigment of the tile that gave the most mass.
                if (cut.mass() > dominant) {
                    dominant = cut.mass();
                    recoveredPigment = cut.pigment();
                }
                recovered += cut.mass();
                recoveredWet += cut.liquid();
            } else if (mode == ToolgunMode.DRY) {
                // Each cell within the radius loses up to 95% of its liquid, scaling linearly from
                // the centre: strength 1 at the centre keeps 62%.
                for (int y = 0; y < BloodCanvas.N; y++)
                    for (int x = 0; x < BloodCanvas.N; x++) {
                        double distance = Math.hypot((x + .5) / BloodCanvas.N - u, (y + .5) / BloodCanvas.N - v);
                        if (distance >= radius) continue;
                        int index = x + y * BloodCanvas.N;
                        blood.liquid[index] = (float) (blood.liquid[index]
                                * (1 - Math.clamp(strength * .38 * (1 - distance / radius), 0, .95)));
                    }
                // These direct edits bump revision themselves, since no canvas method runs here.
                blood.revision++;
            }
            // Every tile in reach is touched, even when nothing changed.
            store.touch(key);
        }
        // Repaints everything lifted as a smear shifted 15% of the radius ahead, 1.1 × 0.65 radius
        // and aligned with the motion, at the lifted wet fraction.
        if (mode == ToolgunMode.SMEAR && recovered > 0) {
            // Same tangent mapping as deposit: u follows z on X-facing faces and x otherwise; v
            // follows z on floors and ceilings and y otherwise.
            double tangentU = baseKey.face().getAxis() == Direction.Axis.X ? motion.z : motion.x;
            double tangentV = baseKey.face().getAxis() == Direction.Axis.Y ? motion.z : motion.y;
            Vec3 seed = point.add(motion.normalize().scale(radius * .15));
            float left = paint(baseKey, new Splatter(baseKey.u(seed), baseKey.v(seed),
                            radius * 1.1, radius * .65, Math.atan2(tangentV, tangentU), 0, tick,
                            Splatter.Kind.SMEAR),
                    recovered, recoveredWet / recovered, tangentU * .08, tangentV * .08,
                    recoveredPigment);
            // Whatever paint could not place (more than 0.0001) falls as one still drop just above
            // the point.
            if (left < recovered - 1.0e-4) {
                Ballistics.Drop smear = new Ballistics.Drop(point.x, point.y + .015, point.z,
                        0, 0, 0, recovered - left);
                smear.pigment = (byte) recoveredPigment;
                spawn(List.of(smear), -1, point);
            }
        }
        if (mode == ToolgunMode.WASH) {
            // Splash particles go at the world position of the contact.
            Vec3 wake = PhysicsSpaces.world(level, point);
            level.sendParticles(ParticleTypes.SPLASH, wake.x, wake.y + .05, wake.z,
                    4, radius * .2, .03, radius * .2, .02);
        }
        // Every 200 ticks, contacts older than 200 ticks are dropped.
        if (tick % 200 == 0) brushes.entrySet().removeIf(entry -> tick - entry.getValue().tick > 200);
    }

    /**
     * Adds up floor canvas mass in cells whose centres lie within radius of the point at the
     * point's height, plus the reserve of floor flows within the same circle.
     */
    public float bloodNear(Vec3 point, double radius) {
        float total = 0f;
        double radiusSq = radius * radius;
        for (Map.Entry<SurfaceKey, BloodCanvas> entry : nearby(point, radius)) {
            SurfaceKey key = entry.getKey();
            if (!mopTile(key, point, point, radius)) continue;
            BloodCanvas blood = entry.getValue();
            double centreU = key.u(point), centreV = key.v(point);
            // Cell bounds cover the circle's square, clipped to the canvas.
            int minX = Math.max(0, (int) Math.floor((centreU - radius) * BloodCanvas.N));
            int maxX = Math.min(BloodCanvas.N - 1, (int) Math.floor((centreU + radius) * BloodCanvas.N));
            int minY = Math.max(0, (int) Math.floor((centreV - radius) * BloodCanvas.N));
            int maxY = Math.min(BloodCanvas.N - 1, (int) Math.floor((centreV + radius) * BloodCanvas.N));
            for (int y = minY; y <= maxY; y++) {
                double dv = (y + .5) / BloodCanvas.N - centreV;
                for (int x = minX; x <= maxX; x++) {
                    double du = (x + .5) / BloodCanvas.N - centreU;
                    if (du * du + dv * dv <= radiusSq) total += blood.mass[x + y * BloodCanvas.N];
                }
            }
        }
        // Flows count at plane height pos.y + plane/256 within 0.05 of the point.
        for (SurfaceFlow flow : store.flows)
            if (flow.key.face() == Direction.UP
                    && Math.abs(flow.key.pos().getY() + flow.key.plane() / 256.0 - point.y) < .05
                    && flow.key.point(flow.u, flow.v).distanceToSqr(point) <= radiusSq)
                total += flow.reserve;
        return total;
    }

    /**
     * Whether a floor tile lies at the height of {@code point} and within
     * {@code contact} of the box spanned by the two points.
     */
    private static boolean mopTile(SurfaceKey key, Vec3 previous, Vec3 point, double contact) {
        // The face height is pos.y plus plane/256, so plane 128 is half a block up; the tile's 1 ×
        // 1 footprint must overlap the stroke's box grown by contact.
        return key.face() == Direction.UP
                && Math.abs(key.pos().getY() + key.plane() / 256.0 - point.y) < .05
                && key.pos().getX() + 1 >= Math.min(previous.x, point.x) - contact
                && key.pos().getX() <= Math.max(previous.x, point.x) + contact
                && key.pos().getZ() + 1 >= Math.min(previous.z, point.z) - contact
                && key.pos().getZ() <= Math.max(previous.z, point.z) + contact;
    }

    /**
     * Per-tick counter: at most 12 mop scrubs per game tick.
     */
    private long mopTick = Long.MIN_VALUE;
    private int mopWork;

    /**
     * Returns how much blood the mop takes up from a floor stroke between two points.
     */
    public float mopScrub(Vec3 previous, Vec3 point, float duration, boolean crouched,
                           float charge) {
        long tick = level.getGameTime();
        if (mopTick != tick) { mopTick = tick; mopWork = 0; }
        if (mopWork++ >= 12) return 0f;

        // Strokes shorter than 0.008 or longer than 0.9 blocks do nothing and do not count against
        // later calls beyond the budget used.
        double motion = previous.distanceTo(point);
        if (motion < .008 || motion > .9) return 0f;
        // Flows crossed by the mop settle where they are.
        Iterator<SurfaceFlow> flows = store.flows.iterator();
        // Flows on the floor at this height within 0.19 of the stroke are painted in place at
        // their own wetness and removed.
        while (flows.hasNext()) {
            SurfaceFlow flow = flows.next();
            Vec3 position = flow.key.point(flow.u, flow.v);
            if (flow.key.face() != Direction.UP || Math.abs(position.y - point.y) >= .05) continue;
            if (MopScrub.segmentDistance(position.x, position.z, previous.x, previous.z,
                    point.x, point.z) < .19) {
                paint(flow.key, flow.shape(), flow.reserve, flow.wet, 0, 0, flow.pigment);
                flows.remove();
                store.setDirty();
            }
        }
        float picked = 0f, liquid = 0f, removedDominant = 0f;
        int removedColour = 0;
        SurfaceKey wipedCentre = null;
        // Search reaches as far as the stroke length plus the mop's 0.19 contact.
        for (Map.Entry<SurfaceKey, BloodCanvas> entry : nearby(point, motion + .19)) {
            SurfaceKey key = entry.getKey();
            if (!mopTile(key, previous, point, .19)) continue;
            BloodCanvas blood = entry.getValue();
            // As for the brush, the smear takes the pigment of the tile that gave the most.
            int bloodColour = blood.dominantPigment();
            // Ages after reading the pigment and before cutting, so the liquid in the cut reflects
            // drying so far.
            blood.age(tick, HematicConfig.DRY_SECONDS.get() * 20);
            MopScrub.Cut cut = MopScrub.cut(blood, key.u(previous), key.v(previous), key.u(point),
                    key.v(point), duration, crouched);
            if (cut.mass() > 0) {
                picked += cut.mass();
                liquid += cut.liquid();
                store.touch(key);
                if (cut.mass() > removedDominant) { removedDominant = cut.mass(); removedColour = bloodColour; }
            }
            // Remembers the last tile whose 0–1 area contains the mop's end, for the smear below.
            if (key.u(point) >= 0 && key.u(point) < 1 && key.v(point) >= 0 && key.v(point) < 1)
                wipedCentre = key;
        }
        // With nothing picked up, the smear target is never needed.
        if (picked <= 0) return 0f;
        // No stained tile under the mop end: use the floor directly below it.
        if (wipedCentre == null) {
            // Looks 0.2 above to 0.3 below the end for an up face at the same height, with an
            // empty collision context.
            BlockHitResult floor = level.clip(new ClipContext(point.add(0, .2, 0),
                    point.add(0, -.3, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    CollisionContext.empty()));
            if (floor.getType() == HitResult.Type.BLOCK
                    && floor.getDirection() == Direction.UP
                    && Math.abs(floor.getLocation().y - point.y) < .05)
                wipedCentre = SurfaceKey.of(floor);
        }

        // A saturated mop takes up less; the rest is smeared ahead of the stroke.
        float wet = Math.clamp(.62f + duration * .2f - charge * .24f, .3f, .85f);
        // With duration 1 and charge 1, wet is 0.62 + 0.2 − 0.24 = 0.58: picking up 1 transfers
        // 0.58 and smears 0.42.
        float transfer = picked * wet;
        float excess = picked - transfer;
        // The smear is 0.2 × 0.085 along the stroke, 0.06 ahead, at least 0.18 wetter than what
        // was lifted; whatever paint cannot place stays with the mop, so the result is picked
        // minus left. If 0.3 of the 0.42 is painted, 0.7 is returned.
        if (wipedCentre != null && excess > 0) {
            Vec3 direction = point.subtract(previous).normalize();
            Vec3 seed = point.add(direction.scale(.06));
            float left = paint(wipedCentre, new Splatter(wipedCentre.u(seed), wipedCentre.v(seed),
                            .2, .085, Math.atan2(direction.z, direction.x), 0, 521,
                            Splatter.Kind.SMEAR),
                    excess, Math.min(1, liquid / picked + .18f), 0, 0, removedColour);
            transfer += excess - left;
        } else transfer += excess;
        return transfer;
    }

    /**
     * Gathers every canvas in chunks covering the circle plus one block; callers filter by
     * distance and face themselves.
     */
    private List<Map.Entry<SurfaceKey, BloodCanvas>> nearby(Vec3 center, double radius) {
        List<Map.Entry<SurfaceKey, BloodCanvas>> entries = new ArrayList<>();
        int minX = (int) Math.floor((center.x - radius - 1) / 16);
        int maxX = (int) Math.floor((center.x + radius + 1) / 16);
        int minZ = (int) Math.floor((center.z - radius - 1) / 16);
        int maxZ = (int) Math.floor((center.z + radius + 1) / 16);
        for (int z = minZ; z <= maxZ; z++) for (int x = minX; x <= maxX; x++) {
            var keys = store.chunks.get(ChunkPos.asLong(x, z));
            if (keys == null) continue;
            for (SurfaceKey key : keys) {
                BloodCanvas blood = store.films.get(key);
                if (blood != null) entries.add(Map.entry(key, blood));
            }
        }
        return entries;
    }

    /**
     * Per-tick counter: at most 12 brush scrubs per game tick.
     */
    private long brushTick = Long.MIN_VALUE;
    private int brushWork;
    /**
     * Dominant pigment lifted by the last brushScrub; reset to 0 at the start of each call.
     */
    public int lastBrushPigment;

    /**
     * Returns how much blood the brush lifts on a stroke between two hits on the same plane.
     */
    public float brushScrub(BlockHitResult previous, BlockHitResult next,
                            float duration, boolean crouched, float charge) {
        lastBrushPigment = 0;
        SurfaceKey key = SurfaceKey.of(next);
        Vec3 from = previous.getLocation(), to = next.getLocation();
        double motion = from.distanceTo(to);
        // Strokes under 0.008 or over 0.65 blocks, or across planes, return before counting
        // against the per-tick budget.
        if (motion < .008 || motion > .65 || !BrushController.coplanar(key, SurfaceKey.of(previous)))
            return 0f;
        long tick = level.getGameTime();
        if (brushTick != tick) { brushTick = tick; brushWork = 0; }
        if (brushWork++ >= 12) return 0f;

        // Flows crossed by the stroke settle where they are.
        Iterator<SurfaceFlow> fronts = store.flows.iterator();
        while (fronts.hasNext()) {
            SurfaceFlow flow = fronts.next();
            if (!BrushController.coplanar(flow.key, key)) continue;
            Vec3 position = flow.key.point(flow.u, flow.v);
            // Distance is measured in the brush face's u,v; flows within 0.2 of the stroke are
            // painted in place and removed.
            if (MopScrub.segmentDistance(key.u(position), key.v(position),
                    key.u(from), key.v(from), key.u(to), key.v(to)) < .2) {
                paint(flow.key, flow.shape(), flow.reserve, flow.wet, 0, 0, flow.pigment);
                fronts.remove();
                store.setDirty();
            }
        }

        float picked = 0f, liquid = 0f;
        int removedColour = 0;
        float removedDominant = 0;
        for (Map.Entry<SurfaceKey, BloodCanvas> entry : nearby(to, motion + .2)) {
            SurfaceKey target = entry.getKey();
            if (!BrushController.coplanar(target, key)) continue;
            // Both ends in the target tile's coordinates; tiles whose stroke box, grown by 0.2,
            // misses the 0–1 square are skipped.
            double fu = target.u(from), fv = target.v(from), tu = target.u(to), tv = target.v(to);
            if (Math.max(fu, tu) + .2 < 0 || Math.min(fu, tu) - .2 > 1
                    || Math.max(fv, tv) + .2 < 0 || Math.min(fv, tv) - .2 > 1) continue;
            BloodCanvas surface = entry.getValue();
            int surfaceColour = surface.dominantPigment();
            surface.age(tick, HematicConfig.DRY_SECONDS.get() * 20);
            // Pigment is read and the canvas aged before cutting, as in mopScrub.
            BrushScrub.Cut cut = BrushScrub.cut(surface, fu, fv, tu, tv, duration, crouched);
            if (cut.mass() <= 0) continue;
            if (cut.mass() > removedDominant) {
                removedDominant = cut.mass();
                removedColour = surfaceColour;
            }
            picked += cut.mass(); liquid += cut.liquid(); store.touch(target);
        }
        if (picked <= 0) return 0f;
        lastBrushPigment = removedColour;
        // 90% goes to the brush; 10% is smeared 0.12 ahead as a 0.15 × 0.04 streak. The result is
        // picked minus what could not be painted: picked 0.5 with 0.03 of the 0.05 painted returns
        // 0.47.
        float transfer = picked * .9f, residue = picked - transfer;
        Vec3 seed = to.add(to.subtract(from).normalize().scale(.12));
        double tu = key.u(to) - key.u(from), tv = key.v(to) - key.v(from);
        float left = paint(key, new Splatter(key.u(seed), key.v(seed), .15, .04,
                        Math.atan2(tv, tu), 0, 819, Splatter.Kind.SMEAR),
                residue, Math.min(1, liquid / picked + .15f), 0, 0, removedColour);
        return transfer + residue - left;
    }

    /**
     * Reacts to a changed block: dissolves films now under water, reseats or reshapes films on the
     * block, and drops unsupported flows. With remove true the films there are deleted.
     */
    public void supportChanged(BlockPos position, boolean remove) {
        // When the block is water, checks the six neighbour faces that look into it (plane 256 on
        // positive sides, 0 on negative) and planes 0, 128 and 256 inside it.
        if (!remove && !store.films.isEmpty()
                && level.getFluidState(position).is(FluidTags.WATER)) {
            for (Direction toward : Direction.values()) {
                // Neighbouring faces that look into the flooded block.
                dissolveCovered(new SurfaceKey(position.relative(toward.getOpposite()), toward,
                        toward.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 256 : 0));
                // Planes inside the flooded block itself.
                for (int plane = 0; plane <= 256; plane += 128)
                    dissolveCovered(new SurfaceKey(position, toward, plane));
            }
        }
        // Iterates a copy, since reseating or removal can change the chunk's key set.
        var keys = store.chunks.get(new ChunkPos(position).toLong());
        if (keys != null) {
            for (SurfaceKey key : List.copyOf(keys)) {
                if (!key.pos().equals(position)) continue;
                BloodCanvas preserved = store.films.get(key);
                if (preserved == null) continue;
                if (remove) store.remove(key);
                else {
                    // Snow handling may move the film to another key; the old key's geometry is
                    // forgotten and the moved film is handled no further here.
                    SurfaceKey moved = SnowSupport.reseat(level, store, key, preserved);
                    if (!moved.equals(key)) {
                        geometry.remove(key);
                        continue;
                    }
                    // Blood now under water dissolves.
                    if (dissolveCovered(key)) continue;
                    // Refresh the surface shape when the support block state changed.
                    if (geometry.get(key) != level.getBlockState(position)) {
                        // Refreshing can clear the whole canvas; an emptied one is removed instead
                        // of touched.
                        SurfaceGeometry.refresh(level, key, preserved);
                        preserved.revision++;
                        if (preserved.total() < .0001) store.remove(key);
                        else store.touch(key);
                        geometry.put(key, level.getBlockState(position));
                    }
                }
            }
        }
        // Flows on this block go when the block is removed or no longer supports their point.
        if (store.flows.removeIf(flow -> flow.key.pos().equals(position)
                && (remove || !SurfaceGeometry.supports(level, flow.key, flow.u, flow.v)))) {
            store.setDirty();
        }
    }

    public void deposit(BlockHitResult hit, float amount, Vec3 velocity, long seed) {
        deposit(hit, amount, velocity, seed, 0);
    }

    /** Paints a drop's blood onto the hit face, or dissolves it when it lands in water. */
    public void deposit(BlockHitResult hit, float amount, Vec3 velocity, long seed, int pigment) {
        // Tiny amounts, misses and unloaded positions are ignored.
        if (amount < 1.0e-4 || hit.getType() != HitResult.Type.BLOCK
                || !level.hasChunkAt(hit.getBlockPos())) return;
        // Sable may take the deposit itself.
        if (SableCompatibility.deposit(level, hit, amount, pigment)) return;
        // Work in the local frame of the body that owns the block.
        velocity = PhysicsSpaces.localVector(level, hit.getBlockPos(), velocity);
        // Tests for water 0.02 out from the face, converted into world space.
        Vec3 wet = hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(.02));
        SurfaceFrame waterFrame = PhysicsSpaces.frame(level, hit.getBlockPos(), 1);
        Vec3 wetWorld = waterFrame.point(wet);
        if (FluidTrace.inWater(level, wetWorld)) {
            dissolve(wetWorld, waterFrame.vector(velocity), amount, false, pigment);
            return;
        }
        // A face covered by any other fluid takes no paint.
        if (!level.getFluidState(hit.getBlockPos().relative(hit.getDirection())).isEmpty())
            return;
        // Velocity was already made local, so the tangent mapping works in the body's frame.
        SurfaceKey key = SurfaceKey.of(hit);
        double tangentU = key.face().getAxis() == Direction.Axis.X ? velocity.z : velocity.x;
        double tangentV = key.face().getAxis() == Direction.Axis.Y ? velocity.z : velocity.y;
        // Normal and tangential speed decide how stretched the splatter is.
        double normal = Math.abs(velocity.dot(key.normal()));
        double tangent = Math.hypot(tangentU, tangentV);
        // Radius grows with the square root of the amount: 0.25 gives 0.095, and from about 9 up
        // it stays at 0.4.
        double radius = Math.clamp(0.035 + Math.sqrt(amount) * 0.12, 0.035, 0.4);
        BlockState existingSurface = level.getBlockState(key.pos());
        boolean snowImpact = SnowSupport.isSnow(existingSurface);
        // Snow widens the mark by a fifth.
        if (snowImpact) radius *= 1.2;
        // Glancing hits stretch the mark up to 2.8 times: tangent 0.3 and normal 0.16 give 1 +
        // 0.3/0.2·0.6 = 1.9.
        double obliqueness = 1 + Math.min(1.8, tangent / (normal + .04) * .6);
        // A nearly straight hit gets a random direction.
        double direction = tangent > .015 ? Math.atan2(tangentV, tangentU) : level.random.nextDouble() * 6.28;
        // Amounts above 0.035 make an impact splatter; smaller ones a pool.
        Splatter shape = new Splatter(key.u(hit.getLocation()), key.v(hit.getLocation()),
                radius * obliqueness, radius * .8, direction, Math.min(1, velocity.length() * 2),
                seed, amount > .035 ? Splatter.Kind.IMPACT : Splatter.Kind.POOL);
        // Part of a larger drop, more on walls, keeps running as a wet front.
        float wetReserve = !snowImpact && amount > .025
                ? amount * (key.wall() ? .48f : .28f) : 0;
        // Part of a drop above 0.025 that is not on snow becomes a wet front, 48% on walls and 28%
        // elsewhere; a 0.1 drop on a wall paints 0.052 and runs 0.048. Snow paints at wetness
        // 0.35.
        float solid = paint(key, shape, amount - wetReserve, snowImpact ? .35f : 1.0f, 0, 0,
                pigment);
        // The front starts only if the splatter landed, with tangential speed scaled by 0.15 and
        // clamped to ±0.035.
        if (solid > 0 && wetReserve > 0)
            wetFront(key, shape, wetReserve, 1.0f, Math.clamp(tangentU * .15, -.035, .035),
                    Math.clamp(tangentV * .15, -.035, .035), pigment);
    }

    /** Remove a load that has entered fluid; return true when it also removed the surface. */
    private boolean dissolveCovered(SurfaceKey key) {
        // Returns false with no film, or with no water and no moving body.
        BloodCanvas preserved = store.films.get(key);
        if (preserved == null) return false;
        // Samples 0.02 off the face centre.
        Vec3 sample = key.point(.5, .5).add(key.normal().scale(.02));
        BlockPos samplePos = BlockPos.containing(sample);
        List<AABB> water = FluidTrace.waterVolumes(level, samplePos);
        boolean bodyMoving = PhysicsSpaces.moving(level, key.pos());
        if (water.isEmpty() && !bodyMoving) return false;
        // Pigment is read before washing changes the canvas.
        int pigment = preserved.dominantPigment();

        // Wash the canvas by the water volumes here and, on moving bodies, by their water.
        var wash = water.isEmpty() ? new SurfaceWash.Result(0, null)
                : SurfaceWash.wash(preserved, key, water);
        // On a moving body the body's own water washes the canvas too; both amounts add up.
        var bodyWash = bodyMoving
                ? PhysicsSpaces.wash(level, key, preserved)
                : new SurfaceWash.Result(0, null);
        float amount = wash.amount() + bodyWash.amount();
        Vec3 submergedPoint = wash.point() != null ? wash.point() : bodyWash.point();
        // A film under 0.0001 after washing counts as gone.
        boolean persistentFilm = preserved.total() >= .0001;
        var it = store.flows.iterator();
        while (it.hasNext()) {
            SurfaceFlow flow = it.next();
            if (!flow.key.equals(key)) continue;
            Vec3 at = key.point(flow.u, flow.v).add(key.normal().scale(.02));
            // A flow is submerged if its point lies in this block's water or, on a moving body, in
            // water at its world position.
            boolean submerged = SurfaceWash.contains(water, at)
                    || bodyMoving && FluidTrace.inWater(level, PhysicsSpaces.world(level, at));
            // On a remaining film only submerged flows dissolve; an emptied film loses all of them.
            if (persistentFilm && !submerged) continue;
            // Dissolved flow reserve adds to the washed amount.
            amount += flow.reserve;
            it.remove();
            if (submergedPoint == null && submerged) submergedPoint = at;
        }
        // Nothing washed and no flow taken: the film is left as it is.
        if (amount <= 0) return false;
        if (persistentFilm) store.touch(key);
        else store.remove(key);
        // The dissolve takes the fluid's flow at that point as momentum.
        if (submergedPoint != null) {
            submergedPoint = PhysicsSpaces.world(level, submergedPoint);
            BlockPos fluidPosition = BlockPos.containing(submergedPoint);
            dissolve(submergedPoint, level.getFluidState(fluidPosition)
                            .getFlow(level, fluidPosition), amount, false, pigment);
        }
        // True only when the film itself was removed.
        return !persistentFilm;
    }

    private float paint(SurfaceKey key, Splatter shape, float amount, float wet, double directionU, double directionV) {
        return paint(key, shape, amount, wet, directionU, directionV, 0);
    }

    /**
     * Spreads an amount over neighbouring tiles the shape overlaps, in proportion to each tile's
     * weight, and returns what the canvases accepted.
     */
    private float paint(SurfaceKey key, Splatter shape, float amount, float wet, double directionU,
                        double directionV, int pigment) {
        if (!(amount > 0)) return 0;
        record Target(SurfaceKey key, BloodCanvas canvas, double[] weights, double weight) {}
        List<Target> targets = new ArrayList<>(4);
        double totalWeight = 0;
        double bound = shape.bound();
        // Tile offsets are limited to three either way: a shape at u 0.9 with bound 0.3 covers
        // offsets 0 to 1.
        int minU = Math.max(-3, (int) Math.floor(shape.u - bound));
        int maxU = Math.min(3, (int) Math.floor(shape.u + bound));
        int minV = Math.max(-3, (int) Math.floor(shape.v - bound));
        int maxV = Math.min(3, (int) Math.floor(shape.v + bound));
        for (int v = minV; v <= maxV; v++) for (int u = minU; u <= maxU; u++) {
            SurfaceKey candidate = key.neighbor(u, v);
            // Only tiles in the same physics space, in loaded chunks, uncovered by fluid and not
            // on air take paint.
            if (!PhysicsSpaces.same(level, key.pos(), candidate.pos())
                    || !level.hasChunkAt(candidate.pos())) continue;
            // A face covered by fluid takes no paint.
            if (!level.getFluidState(candidate.pos().relative(candidate.face())).isEmpty()) continue;
            BloodCanvas canvas = store.films.get(candidate);
            BlockState support = level.getBlockState(candidate.pos());
            if (support.isAir()) continue;
            // A new canvas is shaped first but stays out of the store until install below.
            if (canvas == null) {
                canvas = new BloodCanvas();
                SurfaceGeometry.refresh(level, candidate, canvas);
            } else if (geometry.get(candidate) != support) {
                // A stored canvas whose support changed is reshaped before weighting.
                SurfaceGeometry.refresh(level, candidate, canvas);
                geometry.put(candidate, support);
            }
            double[] weights = canvas.weights(shape, u, v);
            double weight = 0;
            for (double value : weights) weight += value;
            // Tiles the shape barely touches are skipped.
            if (weight <= 1.0e-9) continue;
            targets.add(new Target(candidate, canvas, weights, weight));
            totalWeight += weight;
        }
        // With no target nothing is painted and 0 is returned.
        if (totalWeight == 0) return 0;
        float accepted = 0;
        for (Target target : targets) {
            // Painted ceilings join the drip index.
            if (target.key.face() == Direction.DOWN) ceilings.add(target.key);
            // Each target gets amount × weight/total: weights 3 and 1 with amount 0.4 give 0.3 and
            // 0.1.
            BloodCanvas canvas = store.install(level, target.key, target.canvas);
            canvas.age(level.getGameTime(), HematicConfig.DRY_SECONDS.get() * 20);
            // Painting resets the fade deadline and the maintenance clock.
            canvas.lastPaintTick = canvas.lastMaintenance = level.getGameTime();
            canvas.paintPigment = (byte) pigment;
            // The result adds what each canvas accepted, which can be less than offered.
            accepted += canvas.apply(target.weights, target.weight, (float) (amount * target.weight / totalWeight), wet);
            store.touch(target.key);
            geometry.put(target.key, level.getBlockState(target.key.pos()));
        }
        return accepted;
    }

    /**
     * Ceiling faces that may drip; built from the store once, then fed by paint.
     */
    private final Set<SurfaceKey> ceilings = new HashSet<>();
    private boolean ceilingsScanned;
    private boolean raining;
    private long rainEpoch;
    /**
     * Milliseconds the last evolve took.
     */
    public double lastSimulationMillis;
    /**
     * Flows painted in the last evolve.
     */
    public int lastSimulated;
    /**
     * Milliseconds the last tick took.
     */
    public double lastTickMillis;
    /**
     * Running total of packed canvas bytes sent.
     */
    public long networkBytes;

    /**
     * Let wet ceilings drip. The ceiling index is built lazily on first use.
     */
    private void ceilingDrips(long tick) {
        // The first call indexes every existing ceiling film.
        if (!ceilingsScanned) {
            for (SurfaceKey key : store.films.keySet())
                if (key.face() == Direction.DOWN) ceilings.add(key);
            ceilingsScanned = true;
        }
        if (ceilings.isEmpty()) return;
        // At most four drips per call, and none when the drop cap is reached.
        int capacity = Math.min(4, remainingDropCapacity());
        if (capacity <= 0) return;
        int dryTicks = HematicConfig.DRY_SECONDS.get() * 20;
        var iterator = ceilings.iterator();
        while (iterator.hasNext() && capacity > 0) {
            SurfaceKey key = iterator.next();
            BloodCanvas canvas = store.films.get(key);
            // Ceilings whose film is gone leave the index; unloaded ones stay for later.
            if (canvas == null) { iterator.remove(); continue; }
            if (!level.hasChunkAt(key.pos())) continue;
            canvas.age(tick, dryTicks);
            // Only the wettest cell can drip.
            int bestIndex = -1; float bestWet = 0;
            for (int i = 0; i < BloodCanvas.CELLS; i++)
                if (canvas.liquid[i] > bestWet) { bestWet = canvas.liquid[i]; bestIndex = i; }
            // Below 0.006 liquid nothing drips; below 0.0005 the ceiling leaves the index until
            // painted again.
            if (bestIndex < 0 || bestWet < .006f) {
                if (bestWet < .0005f) iterator.remove();
                continue;
            }
            // Wetter spots are more likely to drip.
            if (level.random.nextFloat() > Math.min(.85f, bestWet * 14)) continue;
            // The drip chance is 14 times the liquid capped at 0.85 (0.03 gives 0.42); release is
            // 60% of it, capped at 0.045, taken from both mass and liquid.
            float release = Math.min(bestWet * .6f, .045f);
            canvas.mass[bestIndex] -= release;
            canvas.liquid[bestIndex] -= release;
            canvas.revision++;
            store.touch(key);
            // Cell index is x + y·N, so this recovers the cell centre in u,v.
            double u = (bestIndex % BloodCanvas.N + .5) / BloodCanvas.N, v = (bestIndex / BloodCanvas.N + .5) / BloodCanvas.N;
            // The drop starts 0.03 below the face with a tiny random sideways drift.
            Vec3 p = key.point(u, v).add(key.normal().scale(.03));
            Ballistics.Drop drop = new Ballistics.Drop(p.x, p.y, p.z,
                    (level.random.nextDouble() - .5) * .002, -.01,
                    (level.random.nextDouble() - .5) * .002, release);
            drop.pigment = canvas.pigments[bestIndex];
            spawn(List.of(drop), -1, p);
            capacity--;
        }
    }

    /**
     * Each step below relies on the ones before it in the same tick.
     */
    public void tick() {
        long started = System.nanoTime();
        // Deferred tasks run first, so their blood joins this tick's work.
        drainInbox();
        SableCompatibility.tick(level);
        PhysicsSpaces.tick(level);
        // Explosion markers only last for the tick they were recorded in.
        if (!blasts.isEmpty()) blasts.entrySet().removeIf(entry -> entry.getValue().tick < level.getGameTime());
        // Merged gun hits are flushed before the compat layer ends its tick.
        flushInjuries();
        GunCompatibility.endTick(level);
        arrows.tick();
        tickWounds();
        // Drops spawned by injuries, arrows and wounds this tick join flying now.
        flying.addAll(pending);
        pending.clear();
        // Stepping stops after 0.75 ms of wall time.
        long particleDeadline = System.nanoTime() + 750_000;
        long tick = level.getGameTime();
        // Step drops round-robin under a step count and time budget.
        for (int remaining = flying.size(), steps = 0; remaining-- > 0
                && steps < 96 && System.nanoTime() < particleDeadline; ) {
            // Each drop present at the start is taken at most once, within 96 steps in all; drops
            // not reached stay at the front for the next tick.
            Flying next = flying.removeFirst();
            boolean solved = false;
            // Catch up on at most four missed ticks per drop.
            int backlog = Math.clamp(tick - next.simulatedTick, 0, 4);
            // Catch-up is at most four steps: a drop last simulated three ticks ago steps three
            // times.
            while (backlog-- > 0 && steps < 96 && !solved) {
                solved = stepFlying(next);
                steps++;
                next.simulatedTick += 1;
            }
            // Finished drops are dropped; others go to the back.
            if (!solved) flying.addLast(next);
        }
        long now = level.getGameTime();
        evolve(now);
        // Ceilings drip every eighth tick.
        if (now % 8 == 0) ceilingDrips(now);
        // Dissolves and canvases are flushed after evolve, so this tick's changes go out now.
        flushDissolves();
        flush();
        // Every 200 ticks, coatings of gone entities and empty clean coatings go, along with
        // geometry and send times of removed films.
        if (now % 200 == 0) {
            coatings.entrySet().removeIf(e -> {
                Entity entity = level.getEntity(e.getKey());
                return !(entity instanceof LivingEntity) || e.getValue().empty() &&
                        !e.getValue().dirty;
            });
            geometry.keySet().removeIf(key -> !store.films.containsKey(key));
            lastSent.keySet().removeIf(key -> !store.films.containsKey(key));
        }
        lastTickMillis = (System.nanoTime() - started) / 1.0e6;
    }

    /**
     * Advances one drop by one tick; returns true when it has landed or expired.
     */
    private boolean stepFlying(Flying flight) {
        Ballistics.Drop drop = flight.drop;
        // Delay spends whole ticks idle; the fraction shortens the first step: delay 1.3 idles
        // once, then steps 0.7.
        if (drop.delay >= 1f) {
            drop.delay -= 1f;
            return false;
        }
        double substep = 1f - drop.delay;
        drop.delay = 0f;
        // An anchored drop starts from its owner's current position plus its stored offset.
        if (drop.age == 0 && drop.anchored) {
            Entity entity = level.getEntity(flight.owner);
            // On the first step, start from the owner's current position.
            if (entity != null) {
                Vec3 wound = PhysicsSpaces.world(level, entity.position());
                drop.x = drop.ox = wound.x + drop.anchorX;
                drop.y = drop.oy = wound.y + drop.anchorY;
                drop.z = drop.oz = wound.z + drop.anchorZ;
            }
        }
        // Drops expire after 100 steps, on non-finite values, or eight blocks below the world.
        if (++drop.age > 100 || !drop.finite() || drop.y < level.getMinBuildHeight() - 8) return true;
        for (int sweep = 0; sweep < 1; sweep++) {
            drop.advance(substep);
            Vec3 before = new Vec3(drop.ox, drop.oy, drop.oz);
            Vec3 after = new Vec3(drop.x, drop.y, drop.z);

            // Drops that leave loaded chunks vanish.
            if (!level.hasChunkAt(BlockPos.containing(after))) return true;
            // For the first five steps the detached owner's body is ignored by the trace, as the
            // owner entity is by the entity search.
            FluidTrace.Contact hitContact = FluidTrace.trace(level, before, after,
                    drop.age <= 5 ? flight.detachedOwner : null);
            BlockHitResult hit = hitContact.hit();
            LivingEntity living = null;
            Vec3 impactPoint = null;
            ItemStack shield = ItemStack.EMPTY;
            // An entity only counts when it is nearer than the block hit.
            double casualtyDistance = hit.getType() == HitResult.Type.BLOCK
                    ? before.distanceToSqr(PhysicsSpaces.world(level, hit.getLocation())) : Double.MAX_VALUE;
            // Searches the swept box grown by 0.7; the owner becomes hittable after five steps.
            for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(before, after).inflate(.7), candidate ->
                            !candidate.isRemoved() && (candidate.getId() != flight.owner
                                    || drop.age > 5))) {
                // The nearest contact wins, whether a shield or a body box.
                ShieldBlood.Contact shieldHit = ShieldBlood.clip(candidate, before, after);
                if (shieldHit != null && before.distanceToSqr(shieldHit.point()) < casualtyDistance) {
                    living = candidate; impactPoint = shieldHit.point();
                    shield = shieldHit.stack(); casualtyDistance = before.distanceToSqr(impactPoint);
                }
                // The body box, grown by 0.01, wins over a shield when nearer.
                var point = candidate.getBoundingBox().inflate(.01).clip(before, after);
                if (point.isPresent() && before.distanceToSqr(point.get()) < casualtyDistance) {
                    living = candidate;
                    impactPoint = point.get(); shield = ItemStack.EMPTY;
                    casualtyDistance = before.distanceToSqr(impactPoint);
                }
            }
            if (living != null) {
                // A shield takes the stain; a body is coated at the contact, scaled by its stain
                // scale.
                if (!shield.isEmpty()) WeaponBlood.stain(shield, drop.volume, drop.pigment);
                else coat(living, impactPoint, drop.volume / EntityBlood.stainScale(living),
                        drop.pigment);
                return true;
            }
            // Water dissolves the drop, other liquids swallow it, solid faces get painted.
            if (hit.getType() == HitResult.Type.BLOCK) {
                // From outside, the dissolve point moves 0.014 into the fluid; hitting the top
                // from outside marks it a surface hit.
                if (hitContact.water()) {
                    Vec3 fluidPoint = hit.isInside() ? hit.getLocation()
                            : hit.getLocation().subtract(
                                    Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(.014));
                    dissolve(fluidPoint, new Vec3(drop.vx, drop.vy, drop.vz), drop.volume,
                            !hit.isInside() && hit.getDirection() == Direction.UP, drop.pigment);
                } else if (!hitContact.liquid())
                    deposit(hit, drop.volume, new Vec3(drop.vx, drop.vy, drop.vz),
                            Double.doubleToLongBits(drop.x + drop.z), drop.pigment);
                // Any block contact ends the drop, even in a non-water liquid where nothing is
                // painted.
                return true;
            }
        }
        return false;
    }

    /**
     * Runs queued support checks, moves flows within budget, then maintains canvases.
     */
    private void evolve(long tick) {
        long started = System.nanoTime();
        lastSimulated = 0;
        updateChangedSupports();
        // Flows per tick are limited to 32, the configured count and the flows present; the time
        // budget is the configured milliseconds capped at 1.
        int guard = Math.min(store.flows.size(), Math.min(32, HematicConfig.SIM_SURFACES.get()));
        long deadline = started + (long) (Math.min(1, HematicConfig.SIM_BUDGET.get()) * 1_000_000);
        while (guard-- > 0 && System.nanoTime() < deadline) {
            SurfaceFlow flow = store.flows.removeFirst();
            // Flows in unloaded chunks go to the back and still use a turn.
            if (!level.hasChunkAt(flow.key.pos())) {
                // Keep the flow until its chunk is loaded again.
                store.flows.addLast(flow);
                continue;
            }
            // On a moving body the flow runs along local gravity projected onto the face.
            if (PhysicsSpaces.moving(level, flow.key.pos())) {
                Vec3 gravity = PhysicsSpaces.localVector(
                        level, flow.key.pos(), new Vec3(0, -1, 0));
                flow.advance(flow.key.face().getAxis() == Direction.Axis.X ? gravity.z : gravity.x,
                        flow.key.face().getAxis() == Direction.Axis.Y ? gravity.z : gravity.y);
            } else {
                // Floor flows are pulled toward nearby edges; a flow that reaches
                // a covered spot falls off as a single drop with its whole reserve.
                if (!flow.key.wall()) EdgeSpill.pull(terrain, flow);
                flow.advance();
                // A flow that reaches a covered spot spawns one drop with its whole reserve, one
                // step back and 0.06 off the face, and is not re-queued.
                if (EdgeSpill.covered(terrain, flow.key, flow.u, flow.v)) {
                    Vec3 drop = flow.key.point(flow.u - flow.vu, flow.v - flow.vv)
                            .add(flow.key.normal().scale(.06));
                    Vec3 velocity = flow.key.normal().scale(.01).add(0, -.03, 0);
                    Ballistics.Drop spill = new Ballistics.Drop(drop.x, drop.y, drop.z,
                            velocity.x, velocity.y, velocity.z, flow.reserve);
                    spill.pigment = flow.pigment;
                    spawn(List.of(spill), -1, drop);
                    flow.reserve = 0;
                    store.setDirty();
                    continue;
                }
            }
            // Each step paints one portion and subtracts what was accepted.
            float portion = flow.portion();
            Splatter shape = flow.shape();
            float used = paint(flow.key, shape, portion, flow.wet, 0, 0, flow.pigment);
            flow.reserve -= used;
            lastSimulated++;
            // Under 10% accepted means the flow is stalled.
            if (used < portion * .1f) {
                Vec3 drop = flow.key.point(flow.u, flow.v).add(flow.key.normal().scale(.025));
                // On walls and moving bodies the reserve falls as a drop carrying the body's
                // velocity.
                if (flow.key.wall() || PhysicsSpaces.moving(level, flow.key.pos())) {
                    Vec3 velocity = PhysicsSpaces.velocity(level, drop).add(0, -.06, 0);
                    drop = PhysicsSpaces.world(level, drop);
                    Ballistics.Drop runner = new Ballistics.Drop(drop.x, drop.y, drop.z,
                            velocity.x, velocity.y, velocity.z, flow.reserve);
                    runner.pigment = flow.pigment;
                    spawn(List.of(runner), -1, drop);
                }
                // Preserve remaining reserve by spilling it into connected floor
                // cells. Wall and moving-rig edges keep their physical-drop model.
                if (!flow.key.wall() && !PhysicsSpaces.moving(level, flow.key.pos())) {
                    // On a still floor up to 80% may spill into a new flow while under the flow
                    // cap; the rest pools at the spot, kept 0.04 inside the tile.
                    SurfaceFlow spill = store.flows.size() < Math.min(64, HematicConfig.MAX_FLOWS.get())
                            ? EdgeSpill.over(terrain, flow, flow.reserve * .8f) : null;
                    paint(flow.key, new Splatter(Math.clamp(flow.u, .04, .96), Math.clamp(flow.v, .04, .96),
                                    flow.radius, flow.radius, 0, 0, flow.seed, Splatter.Kind.POOL),
                            spill == null ? flow.reserve : flow.reserve - spill.reserve, flow.wet, 0, 0,
                            flow.pigment);
                    if (spill != null) store.flows.addLast(spill);
                }
                // Once stalled, the reserve is zeroed in every case.
                flow.reserve = 0;
            }
            // A finished flow paints any reserve above 0.0001; others return to the back.
            if (flow.finished()) {
                if (flow.reserve > 1.0e-4)
                    paint(flow.key, flow.shape(), flow.reserve, flow.wet, 0, 0, flow.pigment);
            } else store.flows.addLast(flow);
            store.setDirty();
        }
        maintainSurfaces(tick);
        lastSimulationMillis = (System.nanoTime() - started) / 1.0e6;
    }

    /**
     * Rain washes and fading run over queued canvases, reshaping and dissolving them as needed.
     */
    private void maintainSurfaces(long tick) {
        boolean storm = HematicConfig.RAIN_WASH.get() && level.isRaining();
        // The rain start is recorded, so washing counts from it rather than from an older check.
        if (storm && !raining) rainEpoch = tick;
        raining = storm;
        // At most 32 canvases looked at and 6 changed per tick.
        int budget = Math.min(32, store.workQueue.size());
        int modified = 0;
        int fade = HematicConfig.FADE_SECONDS.get();
        // Without rain or fading, check only two surfaces every fifth tick.
        if (!storm && fade == 0 && tick % 5 != 0) return;
        // Without rain or fading only two canvases are checked.
        if (!storm && fade == 0) budget = Math.min(budget, 2);
        while (budget-- > 0 && modified < 6 && !store.workQueue.isEmpty()) {
            // Checked canvases rotate to the back; stale keys fall out.
            SurfaceKey key = store.workQueue.removeFirst();
            BloodCanvas canvas = store.films.get(key);
            if (canvas == null) continue;
            store.workQueue.addLast(key);
            if (!level.hasChunkAt(key.pos())) {
                // Unloaded: skip, and don't let the missed time count later.
                canvas.lastMaintenance = tick;
                continue;
            }
            // A dissolved canvas counts as a change.
            if (dissolveCovered(key)) {
                modified++;
                continue;
            }
            // A reseated canvas is handled under its new key later.
            SurfaceKey movedKey = SnowSupport.reseat(level, store, key, canvas);
            if (!movedKey.equals(key)) {
                geometry.remove(key);
                modified++;
                continue;
            }

            BlockState support = level.getBlockState(key.pos());
            boolean imageChanged = false;
            // A new support state reshapes the canvas.
            if (geometry.get(key) != support) {
                SurfaceGeometry.refresh(level, key, canvas);
                geometry.put(key, support);
                canvas.revision++;
                imageChanged = true;
            }
            long previous = canvas.lastMaintenance;
            canvas.lastMaintenance = tick;
            // Removal is the fraction kept. With RAIN_SECONDS 60, 120 rainy ticks keep
            // e^(−120·9/1200) ≈ 0.41.
            double removal = 1;
            // Rain washes exponentially over RAIN_SECONDS since rain started or the last check.
            if (storm && key.face() != Direction.DOWN
                    && PhysicsSpaces.raining(level, key))
                removal *= Math.exp(-Math.max(0, tick - Math.max(previous, rainEpoch))
                        * 9.0 / (HematicConfig.RAIN_SECONDS.get() * 20.0));
            if (fade > 0) {
                // Fade linearly so the stain is gone FADE_SECONDS after it was last painted.
                long deadline = canvas.lastPaintTick + fade * 20L;
                // With deadline 1000, previous 900 and tick 950, half is kept.
                removal *= Math.max(0, Math.min(1, (deadline - tick)
                        / (double) Math.max(1, deadline - previous)));
            }
            // Ages before washing so wet and dry parts are current.
            if (removal < 1.0) {
                canvas.age(tick, HematicConfig.DRY_SECONDS.get() * 20);
                canvas.wash((float) removal);
                imageChanged = true;
            }
            if (imageChanged) {
                // Emptied canvases are removed; others are sent.
                if (canvas.total() < 1.0e-4) store.remove(key);
                else store.touch(key);
                modified++;
            }
        }
    }

    public int activeFlows() { return store.flows.size(); }

    private void wetFront(SurfaceKey key, Splatter shape, float reserve, float wet, double vu, double vv) {
        wetFront(key, shape, reserve, wet, vu, vv, 0);
    }

    /**
     * Adds to a matching flow of the same pigment on the same key within 0.15 whose reserve is
     * under 32, growing its radius 3% up to 0.6 and capping its age at 8.
     */
    private void wetFront(SurfaceKey key, Splatter shape, float reserve, float wet, double vu, double vv,
                          int pigment) {
        for (SurfaceFlow existing : store.flows) {
            if (existing.pigment != pigment || !existing.key.equals(key)
                    || Math.hypot(existing.u - shape.u, existing.v - shape.v) >= .15
                    || existing.reserve >= 32f) continue;
            existing.reserve += reserve;
            existing.radius = Math.min(.6, Math.max(existing.radius, shape.ru) * 1.03);
            existing.age = Math.min(existing.age, 8);
            store.setDirty();
            return;
        }
        // New flows need room under 64 and the configured limit; otherwise the reserve is painted
        // in place.
        if (store.flows.size() < Math.min(64, HematicConfig.MAX_FLOWS.get())) {
            // On still walls v follows y, so flows are forced downward at least 0.025.
            SurfaceFlow flow = new SurfaceFlow(key, shape.u, shape.v, vu,
                    key.wall() && !PhysicsSpaces.moving(level, key.pos()) ? Math.min(-.025, vv) : vv,
                    Math.clamp(shape.rv, .055, .35), reserve, wet, shape.seed);
            flow.pigment = (byte) pigment;
            store.flows.add(flow);
            store.setDirty();
        } else paint(key, shape, reserve, wet, 0, 0, pigment);
    }

    /**
     * Sends up to six canvas changes per tick, grouped by chunk, with removals first as empty byte
     * arrays.
     */
    private void flush() {
        Map<Long, List<BloodNetwork.FilmData>> changed = new LinkedHashMap<>();
        int budget = 6;
        var removals = store.removed.iterator();
        while (removals.hasNext() && budget-- > 0) {
            SurfaceKey key = removals.next();
            changed.computeIfAbsent(key.chunk(), ignored -> new ArrayList<>())
                    .add(new BloodNetwork.FilmData(key, new byte[0]));
            removals.remove();
        }
        var iterator = store.dirty.iterator();
        while (iterator.hasNext() && budget > 0) {
            SurfaceKey key = iterator.next();
            // Keys sent under four ticks ago stay dirty for a later tick.
            if (level.getGameTime() - lastSent.getOrDefault(key, -100L) < 4) continue;

            BloodCanvas canvas = store.films.get(key);
            // Keys of gone canvases leave the dirty set without using budget.
            iterator.remove();
            if (canvas == null) continue;
            changed.computeIfAbsent(key.chunk(), ignored -> new ArrayList<>())
                    .add(new BloodNetwork.FilmData(key, packed(key, canvas)));
            lastSent.put(key, level.getGameTime());
            budget--;
        }
        // One packet per chunk; physics spaces route body chunks, others go to chunk trackers.
        changed.forEach((chunk, films) -> {
            ChunkPos position = new ChunkPos(chunk);
            var packet = new BloodNetwork.Films(
                    level.dimension().location(), false, chunk, films);
            // Blood on moving bodies is sent by PhysicsSpaces; otherwise to chunk trackers.
            if (!PhysicsSpaces.send(level, position, packet))
                PacketDistributor.sendToPlayersTrackingChunk(level,
                position, packet);
        });
    }

    private byte[] packed(SurfaceKey key, BloodCanvas canvas) {
        // Aged before packing so drying is current; bytes count toward networkBytes.
        canvas.age(level.getGameTime(), HematicConfig.DRY_SECONDS.get() * 20);
        byte[] bytes = canvas.packed();
        networkBytes += bytes.length;
        return bytes;
    }

    /**
     * Sends a chunk's canvases in batches of 48 with first set only on the first; 100 canvases go
     * as 48, 48 and 4.
     */
    public void sendChunk(ServerPlayer player, ChunkPos chunk) {
        var keys = store.chunks.getOrDefault(chunk.toLong(), new LinkedHashSet<>());
        List<BloodNetwork.FilmData> data = new ArrayList<>();
        boolean first = true;
        for (SurfaceKey key : keys) {
            BloodCanvas canvas = store.films.get(key);
            if (canvas == null) continue;
            data.add(new BloodNetwork.FilmData(key, packed(key, canvas)));
            if (data.size() == 48) {
                PacketDistributor.sendToPlayer(player, new
                                BloodNetwork.Films(level.dimension().location(), first,
                                chunk.toLong(), List.copyOf(data)));
                data.clear();
                first = false;
            }
        }
        // The last packet goes even when empty, so a chunk without blood still gets one with first
        // set.
        PacketDistributor.sendToPlayer(player, new BloodNetwork.Films(
                level.dimension().location(), first, chunk.toLong(), data));
    }

    public void entityTick(LivingEntity entity) {
        // The coating may be loaded below from saved data, or created for footsteps.
        Coating coat = coatings.get(entity.getUUID());
        // Once a second, load a saved coating that isn't tracked yet.
        if (coat == null && entity.tickCount % 20 == 0
                && entity.getPersistentData().contains("hematic")) coat = coating(entity);
        // Once a second the coating ages, saves and syncs if changed.
        if (entity.tickCount % 20 == 0 && coat != null) {
            coat.age(entity);
            coat.save(entity);
            if (coat.dirty) syncCoat(entity, coat);
        }

        // Water and rain rinse bloody held items.
        if (entity.tickCount % 10 == 5 && bloodyHands(entity)) {
            boolean wet = entity.isInWater();
            // Rain counts only out of water, at eye height.
            boolean rained = !wet && level.isRainingAt(BlockPos.containing(entity.getEyePosition()));
            if (wet || rained) for (InteractionHand hand : InteractionHand.values()) {
                ItemStack held = entity.getItemInHand(hand);
                boolean brush = held.getItem() instanceof BrushItem;
                float removed = brush
                        ? BrushItem.rinse(held, wet)
                        : WeaponBlood.wash(held, wet);
                // Rain reduces the visual tint but does not create a liquid parcel.
                if (removed > 0 && wet) {
                    // Rinsed blood dissolves only where the body point is in water.
                    Vec3 at = entity.position().add(0, entity.getBbHeight() * .45, 0);
                    if (FluidTrace.inWater(level, at)) dissolve(at, entity.getDeltaMovement(),
                            removed, false, brush ? BrushItem.pigment(held)
                                    : WeaponBlood.pigment(held));
                }
            }
        }

        // Touching entities pick up wet blood from a bloodier coating.
        if (HematicConfig.TRANSFER.get() && coat != null && entity.tickCount % 10 == 0 && coat.total() > .02) {
            // Up to four touching entities that are less bloody each get 2% of the wet mass of
            // each of the eight regions, in region 7: mass 0.5 with wet 0.25 moves 0.005.
            int checked = 0;
            for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                    entity.getBoundingBox().inflate(.025), candidate ->
                            candidate != entity && !candidate.isSpectator() && !candidate.isRemoved())) {
                if (++checked > 4) break;
                Coating otherCoat = coating(other);
                if (otherCoat.total() >= coat.total()) continue;
                for (int i = 0; i < 8; i++) {
                    if (coat.mass[i] <= .005 || coat.wet[i] <= .001) continue;
                    float wetFraction = coat.wet[i] / coat.mass[i];
                    float transfer = coat.mass[i] * wetFraction * .02f;
                    float moved = otherCoat.add(7, transfer, wetFraction, coat.pigments[i]);
                    // Subtracts what the other coating accepted.
                    coat.mass[i] -= moved;
                    coat.wet[i] -= moved * wetFraction;
                }
                otherCoat.save(other); syncCoat(other, otherCoat); coat.dirty = true;
                coat.save(entity);
            }
        }

        // Footsteps run every third tick on ground and out of water.
        if (!HematicConfig.TRANSFER.get() || entity.tickCount % 3 != 0 || !entity.onGround() ||
                entity.isInWaterOrBubble()) return;
        Vec3 foot = PhysicsSpaces.foot(entity);
        long chunk = new ChunkPos(BlockPos.containing(foot)).toLong();
        // An uncoated entity starts only in chunks that hold films.
        if (coat == null && !store.chunks.containsKey(chunk)) return;
        if (coat == null) coat = coating(entity);
        // The first sample just records the foot.
        if (coat.lastStep == null) {
            coat.lastStep = foot;
            return;
        }
        double distance = foot.subtract(coat.lastStep).horizontalDistance();
        // A step needs at least 0.28 blocks or 0.6 widths.
        if (distance < Math.max(.28, entity.getBbWidth() * .6)) return;
        long currentTick = level.getGameTime();
        if (footTick != currentTick) {
            footTick = currentTick;
            footWork = 0;
        }
        // At most eight footsteps per tick across all entities.
        if (footWork >= 8) return;

        footWork++;
        Vec3 move = foot.subtract(coat.lastStep);
        move = move.multiply(1, 0, 1).normalize();
        coat.lastStep = foot;
        // Speed per tick, with elapsed time held between 1 and 40 ticks.
        double speed = distance / Math.max(1, Math.min(40, currentTick - coat.lastStepTick));
        coat.lastStepTick = currentTick;
        // A jump this long is a teleport, not a step.
        if (distance > 4) return;
        // Alternate left and right feet.
        Vec3 side = new Vec3(-move.z, 0, move.x).scale((coat.foot++ % 2 == 0 ? 1 : -1)
                * entity.getBbWidth() * .23);
        // Traces from 0.16 above the foot to 0.22 below it.
        Vec3 start = foot.add(side).add(0, .16, 0);
        BlockHitResult hit = FluidTrace.trace(level, start, start.add(0, -.38, 0)).hit();
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) return;
        SurfaceKey key = SurfaceKey.of(hit);
        BloodCanvas canvas = store.films.get(key);
        // The print uses blood carried into this step, not what it picks up.
        float held = coat.sole;
        if (canvas != null) {
            canvas.age(level.getGameTime(), HematicConfig.DRY_SECONDS.get() * 20);
            float u = (float) key.u(hit.getLocation()), v = (float) key.v(hit.getLocation());
            // Drags behind the foot 0.25 of the step, between 0.08 and 0.24; a larger pickup
            // becomes the sole pigment.
            double dragLength = Math.clamp(distance * .25, .08, .24);
            BloodCanvas.Removed drag = canvas.stroke(u - move.x * dragLength, v - move.z * dragLength,
                    u + move.x * .06, v + move.z * .06, .105, 0f);
            if (drag.mass() > coat.sole * .35) coat.solePigment = drag.pigment();
            coat.sole += drag.mass(); coat.soleWet += drag.liquid();
            BloodCanvas.Removed pickup = canvas.extract(key.u(hit.getLocation()),
                    key.v(hit.getLocation()), Math.clamp(entity.getBbWidth() * .23, .09, .22), .42f, true);
            if (pickup.mass() > coat.sole * .35) coat.solePigment = pickup.pigment();
            coat.sole += pickup.mass(); coat.soleWet += pickup.liquid();
            if (pickup.mass() > 0) {
                store.touch(key);
                float wet = pickup.liquid() / pickup.mass();
                // 8% of the pickup climbs onto alternating leg regions 4 and 5 and leaves the
                // sole.
                float onLeg = coat.add(coat.foot % 2 != 0 ? 4 : 5, pickup.mass() * .08f, wet,
                        pickup.pigment());
                coat.sole -= onLeg; coat.soleWet -= onLeg * wet;
            }
        }

        // Prints need over 0.012 carried and some wetness; each lays 24% of the sole, up to 1.6.
        if (held > .012 && coat.soleWet > .002) {
            float deposit = Math.min(coat.sole * .24f, 1.6f);
            float wetness = coat.sole > 0 ? coat.soleWet / coat.sole : 0;
            float used = footprint(entity, key, hit.getLocation(), move, deposit, wetness, coat.foot,
                    coat.solePigment, speed);
            coat.sole -= used; coat.soleWet = Math.max(0, coat.soleWet - used * wetness);
        }
        coat.save(entity);
    }

    private float footprint(LivingEntity entity, SurfaceKey key, Vec3 center,
                            Vec3 direction, float amount, float wet, int seed, int pigment,
                            double speed) {
        // Low, wide bodies leave paw prints; print size scales with body width.
        boolean pads = entity.getBbHeight() < entity.getBbWidth() * 1.6;
        // Low wide bodies leave pads; a 0.6-wide body gives scale 1, print 0.15 × 0.073.
        double scale = Math.max(.55, Math.min(2.2, entity.getBbWidth() / (pads ? .9 : .6)));
        // Faster steps stretch the print along the movement direction.
        double stretch = Math.max(0, Math.min(1, (speed - .17) / .18));
        // Speeds from 0.17 to 0.35 stretch the print up to 45% longer.
        double length = (pads ? .1 : .15) * scale * (1 + stretch * .45);
        double width = (pads ? .09 : .073) * scale;
        Splatter shape = new Splatter(key.u(center), key.v(center), length, width,
                Math.atan2(direction.z, direction.x), stretch,
                seed * 41L, pads ? Splatter.Kind.PAW : Splatter.Kind.FOOT);
        // Paints with a tiny drift along the step and returns what was placed.
        return paint(key, shape, amount, wet, direction.x * .002, direction.z * .002, pigment);
    }
}
