/*
 * Records, per bullet and per game tick, where a gun projectile from either of two reflectively
 * loaded weapon APIs struck a living target, so later damage handling can look that hit back up.
 * The capture methods and the event handlers installed by register() feed three synchronized,
 * tick-scoped caches: TRACES holds exact entry points per bullet and victim UUID, HITS holds one
 * resolved Hit per bullet, and SOURCES maps damage-source instances to hits. hit(target, source)
 * reads them back in that order of preference and can record a hit on demand from a damage type
 * id. endTick must run for each level so entries from finished ticks are dropped.
 */
package dev.elrerel.hematic;

import dev.elrerel.hematic.compat.SableCompatibility;
import dev.elrerel.hematic.core.CombatPattern;
import dev.elrerel.hematic.core.GunPower;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;

/** Adapts both external weapon ecosystems without making either a required dependency. */
public final class GunCompatibility {
    /** A gun hit on one victim, recorded on the tick it happened. */
    public record Hit(Entity bullet, LivingEntity victim, Vec3 position, Vec3 direction,
                      boolean head, boolean shotgun, long tick, int shooter,
                      GunPower.Shot power, Vec3 exit) {
        /** A missing shot power defaults to UNKNOWN. */
        public Hit {
            // Reassigning the parameter inside a compact constructor changes the stored component,
            // so power() never returns null.
            if (power == null) power = GunPower.Shot.UNKNOWN;
        }
        public Hit(Entity bullet, LivingEntity victim, Vec3 position, Vec3 direction, boolean head, boolean shotgun, long tick, int shooter, GunPower.Shot power) {
            // The exit point is derived from the victim's box: for an entry on the front face and
            // direction +z, it is where that ray leaves the back face.
            this(bullet, victim, position, direction, head, shotgun, tick, shooter, power, GunCompatibility.exit(victim, position, direction));
        }
        /** A hit without known shot power. */
        public Hit(Entity bullet, LivingEntity victim, Vec3 position, Vec3 direction,
                   boolean head, boolean shotgun, long tick, int shooter) {
            // Delegates through the nine-argument form, so the exit point is still computed.
            this(bullet, victim, position, direction, head, shotgun, tick, shooter, GunPower.Shot.UNKNOWN);
        }
        /** Shotgun hits take precedence over headshots, headshots over plain projectile hits. */
        public CombatImpact impact() {
            // The side vector is direction × up: (0,0,1) gives (-1,0,0), while a straight vertical
            // direction gives a zero vector.
            return new CombatImpact(shotgun ? CombatPattern.Kind.SHOTGUN
                    : head ? CombatPattern.Kind.HEADSHOT : CombatPattern.Kind.PROJECTILE,
                    position, direction, direction.cross(new Vec3(0.0, 1.0, 0.0)));
        }
    }

    /**
     * Weak keys let entries vanish once a bullet entity is collected; because there is one Hit per
     * bullet, a later remember for the same bullet replaces the earlier victim.
     */
    private static final Map<Entity, Hit> HITS = new WeakHashMap<>();
    /**
     * Casts a segment backwards from a far point to the entry, so clip reports the first box face
     * it meets, which is where the shot leaves the body; a null target or non-finite entry returns
     * entry unchanged.
     */
    public static Vec3 exit(LivingEntity target, Vec3 entry, Vec3 direction) {
        if (target == null || !finite(entry)) return entry;
        // A zero or non-finite direction falls back to +z so the ray always has a length.
        Vec3 dir = finite(direction) && direction.lengthSqr() > 1.0E-10 ? direction.normalize() : new Vec3(0.0, 0.0, 1.0);
        // The small inflation keeps an entry lying exactly on the surface inside the box, so the
        // backward segment still crosses a face.
        AABB box = target.getBoundingBox().inflate(0.02);
        // The summed sizes plus one always exceed the box diagonal; a 0.6×1.8×0.6 box inflated by
        // 0.02 gives 0.64+1.84+0.64+1 = 4.12.
        double span = box.getXsize() + box.getYsize() + box.getZsize() + 1.0;
        // If clip misses, the exit is pushed forward by 60% of the width with a floor of 0.2, for
        // example 0.36 for a width of 0.6.
        return box.clip(entry.add(dir.scale(span)), entry).orElse(entry.add(dir.scale(Math.max(0.2, target.getBbWidth() * 0.6))));
    }
    /**
     * The tick stamps the game time of capture; trace() ignores a Trace from any other tick.
     */
    private record Trace(Vec3 point, Vec3 direction, boolean head, long tick) {}
    /** Traced hits per bullet, keyed by victim UUID. */
    private static final Map<Entity, Map<UUID, Trace>> TRACES = new WeakHashMap<>();

    /**
     * lengthSqr sums the squared components, so any NaN or infinite component, or one large enough
     * to overflow, counts as not finite.
     */
    private static boolean finite(Vec3 point) { return point != null && Double.isFinite(point.lengthSqr()); }
    /**
     * Returns a trace only when it was captured on the target level's current game time.
     */
    private static synchronized Trace trace(Entity bullet, LivingEntity target) {
        Map<UUID, Trace> traces = TRACES.get(bullet);
        Trace trace = traces == null ? null : traces.get(target.getUUID());
        return trace != null && trace.tick == target.level().getGameTime() ? trace : null;
    }

    /** Records the exact entry point and direction of a bullet hitting a living target. */
    public static synchronized void capture(Entity bullet, Entity target, Vec3 point, Vec3 start, Vec3 end, boolean head) {
        // core also accepts an object whose getParent returns a LivingEntity, so hits on such
        // parts are credited to that parent.
        LivingEntity living = core(target);
        if (living == null || !(bullet.level() instanceof ServerLevel) || !finite(point)) return;
        // Once 128 bullets are tracked and this bullet is new, entries whose bullet level time
        // differs from this bullet's (older ticks) are evicted first.
        if (TRACES.size() >= 128 && !TRACES.containsKey(bullet)) {
            TRACES.entrySet().removeIf(entry -> entry.getKey().level().getGameTime() != bullet.level().getGameTime());
        }
        // If the map is still full after eviction, the new bullet is not traced at all.
        if (TRACES.size() >= 128 && !TRACES.containsKey(bullet)) return;
        Map<UUID, Trace> traces = TRACES.computeIfAbsent(bullet, ignored -> new HashMap<>());
        // Caps the number of victims traced per bullet.
        if (traces.size() >= 32 && !traces.containsKey(living.getUUID())) return;
        // The direction comes from the start-to-end segment when both are finite; a zero-length
        // result falls through to the bullet's own motion.
        Vec3 direction = finite(start) && finite(end) ? end.subtract(start) : Vec3.ZERO;
        direction = finite(direction) && direction.lengthSqr() >= 1.0E-10 ? direction.normalize() : motion(bullet);
        // A repeat capture for the same victim overwrites the earlier trace.
        traces.put(living.getUUID(), new Trace(point, direction, head, bullet.level().getGameTime()));
    }

    /** Captures a hit from a reflective result exposing getHitPos or getHitVec. */
    public static synchronized void captureResult(Entity bullet, Entity target, Object result, Vec3 start, Vec3 end) {
        if (result == null || bullet == null || !(bullet.level() instanceof ServerLevel)) return;
        // getHitPos is tried first and getHitVec only when it did not yield a Vec3; a missing
        // isHeadshot gives null, which is treated as false.
        Object point = call(result, "getHitPos");
        if (!(point instanceof Vec3)) point = call(result, "getHitVec");
        if (point instanceof Vec3 actual) capture(bullet, target, actual, start, end,
                Boolean.TRUE.equals(call(result, "isHeadshot")));
    }

    /** Captures a hit from an entity hit result. */
    public static synchronized void captureImpact(Entity bullet, EntityHitResult hit, Vec3 start, Vec3 end) {
        if (bullet == null || hit == null || !(bullet.level() instanceof ServerLevel)) return;
        // The headshot flag is read reflectively because the base EntityHitResult has no such
        // method.
        capture(bullet, hit.getEntity(), hit.getLocation(), start, end,
                Boolean.TRUE.equals(call(hit, "isHeadshot")));
    }

    /** Projectile velocity is authoritative; position delta covers compat projectiles without one. */
    public static synchronized Vec3 motion(Entity bullet) {
        // Each fallback stage is used only when the previous one is non-finite or shorter than
        // 1e-5; the final stage returns +z when there is no owner.
        Vec3 motion = bullet.getDeltaMovement();
        if (finite(motion) && motion.lengthSqr() > 1.0E-10) return motion.normalize();
        // xOld/yOld/zOld hold the previous tick's position, so this difference is the last step
        // actually moved.
        motion = bullet.position().subtract(bullet.xOld, bullet.yOld, bullet.zOld);
        if (finite(motion) && motion.lengthSqr() > 1.0E-10) return motion.normalize();
        Entity owner = owner(bullet);
        return owner == null ? new Vec3(0.0, 0.0, 1.0) : owner.getLookAngle().normalize();
    }

    /**
     * Lookups that fail are cached as Optional.empty, so a missing method is searched for only
     * once per class and name.
     */
    private static final Map<Class<?>, Map<String, Optional<Method>>> METHODS = new WeakHashMap<>();
    /**
     * Resolved in register() and left null when the API is absent; every use checks for null
     * first.
     */
    private static Method taczHit, taczIndex, superbFrom;
    private static final Map<Class<?>, Optional<Method>> SOURCE_METHODS = new WeakHashMap<>();
    /**
     * Caches the damageModifier field found on each bullet class or its superclasses, with empty
     * meaning none was found.
     */
    private static final Map<Class<?>, Optional<Field>> PELLETS = new WeakHashMap<>();
    /**
     * An identity map, so only the exact DamageSource objects produced by the event match, never
     * equal copies.
     */
    private static final Map<DamageSource, Hit> SOURCES = new IdentityHashMap<>();

    public static void register() {
        // Uses getMethod, so only public static entry points are found; a missing class or method
        // leaves the field null.
        taczIndex = staticApi("com.tacz.guns.api.TimelessAPI", "getCommonGunIndex", ResourceLocation.class);
        superbFrom = staticApi("com.atsuishio.superbwarfare.data.gun.GunData", "from", ItemStack.class);
        listen("com.tacz.guns.api.event.common.EntityHurtByGunEvent$Pre", GunCompatibility::tacz);
        listen("com.atsuishio.superbwarfare.api.event.ProjectileHitEvent$HitEntity", GunCompatibility::superb);
        if (SableCompatibility.LOADED) {
            listen("com.tacz.guns.api.event.server.AmmoHitBlockEvent", GunCompatibility::ragdollBlock);
            listen("com.atsuishio.superbwarfare.api.event.ProjectileHitEvent$HitBlock", GunCompatibility::ragdollBlock);
        }
        try {
            // The class is loaded without being initialized, and setAccessible is needed because
            // getDeclaredMethod can return a non-public method.
            taczHit = Class.forName("com.tacz.guns.util.EntityUtil", false, GunCompatibility.class.getClassLoader())
                .getDeclaredMethod("getHitResult", Projectile.class, Entity.class, Vec3.class, Vec3.class);
            taczHit.setAccessible(true);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}
    }

    /** Never let an absent or unstable hook class prevent the normal platform from loading. */
    @SuppressWarnings("unchecked")
    private static void listen(String name, Consumer<Object> consumer) {
        try {
            // Loading with initialize=false avoids running the hook class's static code; a type
            // that is not an Event is ignored silently.
            Class<?> type = Class.forName(name, false, GunCompatibility.class.getClassLoader());
            if (Event.class.isAssignableFrom(type)) {
                // Cancelled events are not received.
                NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                        (Class<Event>) type, (Consumer<Event>) (Consumer<?>) consumer);
            }
        } catch (ClassNotFoundException | LinkageError ignored) {}
    }

    private static Method staticApi(String type, String method, Class<?> parameter) {
        // Returns null instead of throwing when either the class or the method is absent.
        try { return Class.forName(type, false, GunCompatibility.class.getClassLoader()).getMethod(method, parameter); }
        catch (ReflectiveOperationException | LinkageError ignored) { return null; }
    }

    /** Invokes a public no-argument method reflectively; null when it is missing or fails. */
    static synchronized Object call(Object object, String name) {
        if (object == null) return null;
        // The cache is keyed by the runtime class; getMethod finds public methods, including
        // inherited ones.
        Optional<Method> method = METHODS.computeIfAbsent(object.getClass(), ignored -> new HashMap<>())
                .computeIfAbsent(name, ignored -> {
            try { return Optional.of(object.getClass().getMethod(name)); }
            catch (NoSuchMethodException missing) { return Optional.empty(); }
        });
        // A null result is ambiguous: the method may be missing, may have thrown, or may really
        // have returned null.
        try { return method.isPresent() ? method.get().invoke(object) : null; }
        catch (ReflectiveOperationException | RuntimeException failed) { return null; }
    }

    private static synchronized LivingEntity core(Object value) {
        if (value instanceof LivingEntity living) return living;
        // When the value is null, call returns null and this yields null too.
        Object parent = call(value, "getParent");
        return parent instanceof LivingEntity living ? living : null;
    }

    /** Forwards a compat projectile's block hit to Sable, deferred to the level when possible. */
    public static void ragdollBlock(Object event) {
        // The bullet is read from getAmmo or, failing that, getProjectile, covering both event
        // shapes.
        Object value = call(event, "getAmmo");
        if (value == null) value = call(event, "getProjectile");
        if (!(value instanceof Entity bullet)) return;
        BlockHitResult hit = call(event, "getHitResult") instanceof BlockHitResult real ? real : null;
        // Without a ready BlockHitResult, one is built from the position, face and hit vector; all
        // three must be present.
        if (hit == null && call(event, "getPos") instanceof BlockPos pos && call(event, "getFace") instanceof Direction face
                && call(event, "getHitVec") instanceof Vec3 vec) hit = new BlockHitResult(vec, face, pos, false);
        if (hit == null) return;
        // 4 is the damage used when the bullet has no getDamage(Vec3) method.
        float damage = 4.0F;
        try {
            Object amount = bullet.getClass().getMethod("getDamage", Vec3.class).invoke(bullet, hit.getLocation());
            if (amount instanceof Number number) damage = number.floatValue();
        } catch (ReflectiveOperationException ignored) {}
        boolean shotgun = superbShotgun(bullet);
        // Walks up the class hierarchy until a damageModifier field marks a shotgun; a modifier of
        // 0.125 counts, while 1.0 does not.
        for (Class<?> type = bullet.getClass(); type != null && !shotgun; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("damageModifier");
                field.setAccessible(true);
                Object modifier = field.get(bullet);
                shotgun = modifier instanceof Number number && number.floatValue() > 0.0F && number.floatValue() < 0.999F;
            } catch (NoSuchFieldException missing) {
            } catch (IllegalAccessException | RuntimeException ignored) { break; }
        }
        // Effectively final copies are needed for capture by the lambda.
        BlockHitResult blockHit = hit;
        float amount = damage;
        boolean pellets = shotgun;
        Runnable sable = () -> SableCompatibility.projectile(bullet, blockHit, amount, pellets);
        // Runs immediately when the level is not a server level or when BloodWorld.defer does not
        // accept the task.
        if (!(bullet.level() instanceof ServerLevel server) || !BloodWorld.defer(server, sable)) sable.run();
    }

    public static synchronized void tacz(Object event) {
        // The hurt entity may be a part whose getParent is the real living target.
        LivingEntity target = core(call(event, "getHurtEntity"));
        Object value = call(event, "getBullet");
        if (target == null || !(value instanceof Entity bullet) || !(target.level() instanceof ServerLevel)) return;
        boolean head = Boolean.TRUE.equals(call(event, "isHeadShot"));
        Vec3 point = null;
        // Prefer the captured trace; otherwise ask TACZ for its own hit result.
        Trace exact = trace(bullet, target);
        if (exact != null) point = exact.point;
        // This runs only without a same-tick trace; it asks the API's own hit routine over the
        // segment from the bullet position to position plus velocity.
        if (point == null && taczHit != null && bullet instanceof Projectile) {
            try {
                // A failed cast is a RuntimeException and is swallowed, leaving point null for
                // remember to fill in.
                point = (Vec3) call(taczHit.invoke(null, bullet, call(event, "getHurtEntity"),
                        bullet.position(), bullet.position().add(bullet.getDeltaMovement())), "getHitPos");
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        int pellets = 1;
        try {
            // The pellet count from the gun's data is clamped to between 1 and
            // GunPower.MAX_PROJECTILES.
            Object index = taczIndex == null ? null : taczIndex.invoke(null, call(event, "getGunId"));
            if (index instanceof Optional<?> optional && optional.isPresent()) {
                Object count = call(call(call(optional.get(), "getGunData"), "getBulletData"), "getBulletAmount");
                if (count instanceof Number number) pellets = Math.max(1, Math.min(GunPower.MAX_PROJECTILES, number.intValue()));
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {}
        // The field search stops at the first class declaring damageModifier; a RuntimeException,
        // such as a refused setAccessible, caches empty.
        Optional<Field> modifier = PELLETS.computeIfAbsent(bullet.getClass(), type -> {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                try { Field field = current.getDeclaredField("damageModifier");
                    field.setAccessible(true); return Optional.of(field); }
                catch (NoSuchFieldException ignored) {}
                catch (RuntimeException failed) { return Optional.empty(); }
            }
            return Optional.empty();
        });
        if (modifier.isPresent()) try {
            Object modifierValue = modifier.get().get(bullet);
            // A damage modifier below one means the damage is split across that many pellets.
            if (modifierValue instanceof Number number && Float.isFinite(number.floatValue()) && number.floatValue() > 0) {
                // When present, this replaces the gun-data count: 0.125 rounds to 8 pellets, 0.3
                // to 3, and a modifier of 2 rounds 0.5 up to 1.
                pellets = Math.max(1, Math.min(GunPower.MAX_PROJECTILES, Math.round(1.0F / number.floatValue())));
            }
        } catch (IllegalAccessException ignored) {}
        // A missing base amount becomes 0.
        GunPower.Shot power = new GunPower.Shot(number(call(event, "getBaseAmount")), pellets);
        // More than one pellet marks a shotgun hit; the event's attacker is preferred, with the
        // bullet's owner as fallback.
        remember(bullet, target, point, head, pellets > 1,
                call(event, "getAttacker") instanceof Entity attacker ? attacker : owner(bullet), power);
        // Map every damage source the event can produce to this hit.
        Hit hit = HITS.get(bullet);
        // The first public getDamageSource taking an enum is found and cached per event class.
        Optional<Method> sourceMethod = SOURCE_METHODS.computeIfAbsent(event.getClass(), type ->
            Arrays.stream(type.getMethods()).filter(method -> method.getName().equals("getDamageSource")
                    && method.getParameterCount() == 1 && method.getParameterTypes()[0].isEnum()).findFirst());
        // Once SOURCES holds 256 entries, no new sources are added until endTick prunes them.
        if (hit != null && SOURCES.size() < 256 && sourceMethod.isPresent()) {
            Method method = sourceMethod.get();
            // Each enum constant may yield a different source instance, and each one is mapped to
            // the same hit.
            for (Object part : method.getParameterTypes()[0].getEnumConstants()) {
                try {
                    Object source = method.invoke(event, part);
                    if (source instanceof DamageSource damage) SOURCES.put(damage, hit);
                } catch (ReflectiveOperationException ignored) {}
            }
        }
    }

    public static synchronized void superb(Object event) {
        LivingEntity target = core(call(event, "getTarget"));
        Object value = call(event, "getProjectile");
        if (target == null || !(value instanceof Entity bullet) || !(target.level() instanceof ServerLevel)) return;
        // A shotgun is recorded as two pellets rather than the real count.
        boolean shotgun = superbShotgun(bullet);
        // The event's hit vector is used only if remember finds no same-tick trace to override it.
        remember(bullet, target, call(event, "getHitVec") instanceof Vec3 point ? point : null,
                Boolean.TRUE.equals(call(event, "isHeadshot")), shotgun,
                call(event, "getOwner") instanceof Entity owner ? owner : owner(bullet),
                new GunPower.Shot(number(call(bullet, "getDamage")), shotgun ? 2 : 1));
    }

    /** Keep a missing or legacy weapon definition from crashing a valid projectile hit. */
    private static synchronized boolean superbShotgun(Entity bullet) {
        Object gunId = call(bullet, "getGunItemId");
        if (!(gunId instanceof String id)) return false;
        // An "item.ns.name" form is converted to "ns:name" by dropping the prefix and replacing
        // the first dot.
        String key = id.startsWith("item.") ? id.substring(5).replaceFirst("\\.", ":") : id;
        ResourceLocation location = ResourceLocation.tryParse(key);
        if (location == null) return false;
        Item item = BuiltInRegistries.ITEM.get(location);
        ItemStack stack = new ItemStack(item);
        Object owner = owner(bullet);
        // The held stack is preferred when it is the same item, so its own data is read instead of
        // a fresh default stack.
        if (owner instanceof LivingEntity living && living.getMainHandItem().is(item))
            stack = living.getMainHandItem();
        try {
            // Without the data API, every projectile counts as non-shotgun.
            if (superbFrom == null) return false;
            Object data = superbFrom.invoke(null, stack);
            // Prefer the gun data's direct shotgun flag.
            Object current = call(data, "isShotgun");
            if (current instanceof Boolean value) return value;
            // Otherwise fall back to the projectile amount.
            Object legacy = call(data, "projectileAmount");
            return legacy instanceof Number number && number.intValue() > 1;
        } catch (ReflectiveOperationException | LinkageError ignored) {}
        return false;
    }

    private static synchronized Entity owner(Entity bullet) {
        // Falls back to a reflective getShooter when the bullet is not a Projectile or has no
        // owner.
        Entity owner = bullet instanceof Projectile projectile ? projectile.getOwner() : null;
        return owner != null ? owner : call(bullet, "getShooter") instanceof Entity shooter ? shooter : null;
    }

    /** Records a hit with the bullet's owner as attacker. */
    public static synchronized void remember(Entity bullet, LivingEntity target, Vec3 point, boolean head, boolean shotgun) {
        remember(bullet, target, point, head, shotgun, owner(bullet));
    }

    /**
     * Anything that is not a Number, including null, becomes 0.
     */
    private static float number(Object value) { return value instanceof Number number ? number.floatValue() : 0.0F; }

    private static synchronized void remember(Entity bullet, LivingEntity target, Vec3 point, boolean head, boolean shotgun, Entity attacker) {
        remember(bullet, target, point, head, shotgun, attacker, GunPower.Shot.UNKNOWN);
    }

    private static synchronized void remember(Entity bullet, LivingEntity target, Vec3 point, boolean head, boolean shotgun, Entity attacker, GunPower.Shot power) {
        // Both entities must share one server level, or nothing is recorded.
        if (!(target.level() instanceof ServerLevel) || bullet.level() != target.level()) return;
        // When 128 bullets are held, entries recorded on a tick other than their bullet level's
        // current time are evicted.
        if (HITS.size() >= 128) HITS.entrySet().removeIf(entry ->
                entry.getKey().level().getGameTime() != entry.getValue().tick);
        // A new bullet is refused if the map is still full; an existing bullet is still replaced.
        if (HITS.size() >= 128 && !HITS.containsKey(bullet)) return;
        Trace captured = trace(bullet, target);
        Vec3 direction = captured == null ? motion(bullet) : captured.direction;
        // A same-tick trace overrides the supplied point, and its headshot flag is ORed in so
        // either source can mark a headshot.
        if (captured != null) { point = captured.point; head |= captured.head; }
        // Without a usable point, the intersection estimate from the bullet's motion is used.
        if (point == null || !Double.isFinite(point.lengthSqr())) point = intersection(target, bullet);
        HITS.put(bullet, new Hit(bullet, target, point, direction, head, shotgun,
                target.level().getGameTime(), attacker == null ? bullet.getId() : attacker.getId(), power));
    }

    public static synchronized Hit hit(LivingEntity target, Entity bullet) {
        Hit hit = HITS.get(bullet);
        // The victim is compared by identity, and only hits from the current tick are returned.
        return hit == null || hit.victim != target || hit.tick != target.level().getGameTime() ? null : hit;
    }

    public static synchronized Vec3 intersection(LivingEntity target, Entity bullet) {
        Trace captured = trace(bullet, target);
        if (captured != null) return captured.point;
        Vec3 start = bullet.position();
        Vec3 velocity = bullet.getDeltaMovement();
        AABB box = target.getBoundingBox();
        Vec3 direction = motion(bullet);
        // The probe segment extends at least 2 blocks each way: a speed of 3.5 gives a 7-block
        // segment centred on the bullet.
        double length = finite(velocity) ? Math.max(velocity.length(), 2.0) : 2.0;
        // clip reports the first face met from the rear end, which is the entry side.
        Optional<Vec3> contact = box.clip(start.subtract(direction.scale(length)), start.add(direction.scale(length)));
        if (contact.isPresent()) return contact.get();
        // When the segment misses, the box point nearest to the bullet is used instead.
        return new Vec3(Math.clamp(start.x, box.minX, box.maxX), Math.clamp(start.y, box.minY, box.maxY),
                Math.clamp(start.z, box.minZ, box.maxZ));
    }

    /** Resolves the hit behind a damage source, recording Superb Warfare gunfire on demand. */
    public static synchronized Hit hit(LivingEntity target, DamageSource source) {
        // Tries the direct entity first, then the source identity, and records a hit on demand
        // only as a last resort.
        Hit direct = hit(target, source.getDirectEntity());
        if (direct != null) return direct;
        Hit sourced = SOURCES.get(source);
        if (sourced != null) return sourced.victim == target
                && sourced.tick == target.level().getGameTime() ? sourced : null;
        if (source.getDirectEntity() == null) return null;
        Optional<ResourceKey<DamageType>> key = source.typeHolder().unwrapKey();
        if (key.isEmpty()) return null;
        ResourceLocation id = key.get().location();
        // Only damage types in the superbwarfare namespace whose path starts with gunfire are
        // recorded on demand.
        if (!id.getNamespace().equals("superbwarfare") || !id.getPath().startsWith("gunfire")) return null;
        Entity bullet = source.getDirectEntity();
        // A headshot is inferred from the type path, and a single pellet is assumed.
        remember(bullet, target, intersection(target, bullet), id.getPath().contains("headshot"),
                superbShotgun(bullet), source.getEntity(),
                new GunPower.Shot(number(call(bullet, "getDamage")), 1));
        // Reading back applies the victim and tick checks and returns null if remember refused the
        // hit.
        return hit(target, bullet);
    }

    public static synchronized void endTick(ServerLevel level) {
        // All traces for bullets in this level are dropped, since a trace is valid for one tick
        // only.
        TRACES.entrySet().removeIf(entry -> entry.getKey().level() == level);
        // Hits and sources from this level's current or earlier ticks are removed, so none outlive
        // the tick.
        HITS.values().removeIf(hit -> hit.victim.level() == level && hit.tick <= level.getGameTime());
        SOURCES.values().removeIf(hit -> hit.victim.level() == level && hit.tick <= level.getGameTime());
    }

    /**
     * The reflection caches are kept, since they do not depend on the tick.
     */
    public static synchronized void clear() { HITS.clear(); SOURCES.clear(); TRACES.clear(); }
    /**
     * Holds only static state and methods, so no instance is ever created.
     */
    private GunCompatibility() {}
}
