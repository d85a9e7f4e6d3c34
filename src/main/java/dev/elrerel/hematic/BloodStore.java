/*
 * Keeps every blood film and moving flow for one level as saved data, stored under the name
 * "hematic_films" and rebuilt through load when first fetched. Films sit in an insertion-ordered
 * map that also sets the eviction order, and each film key is mirrored in a work queue and a
 * per-chunk index; getOrCreate, install and remove keep these three in step. touch and remove keep
 * a key in at most one of the dirty and removed sets, and both mark the whole store for saving.
 * load rebuilds films and flows from the tag that save writes, skipping entries whose fields fall
 * outside the accepted ranges.
 */
package dev.elrerel.hematic;

import dev.elrerel.hematic.core.BloodCanvas;
import dev.elrerel.hematic.core.FluidPalette;
import dev.elrerel.hematic.core.SurfaceFlow;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent registry of blood films and moving flows for a level. */
public final class BloodStore extends SavedData {
    /**
     * Iteration follows insertion order, so the first key is the oldest film still held and is the
     * one evicted when the global cap is reached.
     */
    public final LinkedHashMap<SurfaceKey, BloodCanvas> films = new LinkedHashMap<>();
    public final ArrayDeque<SurfaceFlow> flows = new ArrayDeque<>();
    /**
     * Holds the same keys as films, in the order they were added; remove deletes from it by linear
     * search.
     */
    public final ArrayDeque<SurfaceKey> workQueue = new ArrayDeque<>();
    /**
     * Maps the chunk value of each key to the film keys in that chunk, oldest first; a chunk's
     * entry is dropped once its last key is removed.
     */
    public final Map<Long, LinkedHashSet<SurfaceKey>> chunks = new HashMap<>();
    /**
     * A key enters this set through touch and leaves it when remove moves it into removed.
     */
    public final Set<SurfaceKey> dirty = new LinkedHashSet<>();
    public final Set<SurfaceKey> removed = new LinkedHashSet<>();

    /**
     * Returns the level's instance, built by load from stored data, or by the constructor as an
     * empty store when nothing is stored yet.
     */
    public static BloodStore get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(BloodStore::new, BloodStore::load), "hematic_films");
    }

    public BloodCanvas getOrCreate(ServerLevel level, SurfaceKey key) {
        BloodCanvas existing = films.get(key);
        if (existing != null) return existing;
        // The chunk's set is created before the cap check, so the lookup is repeated at the end:
        // remove drops the set from chunks once it empties, as it would with a per-chunk cap of 1.
        LinkedHashSet<SurfaceKey> local = chunks.computeIfAbsent(key.chunk(), ignored -> new LinkedHashSet<>());
        // Evicting the chunk's oldest film also lowers the global count, so the next check may
        // then find room and evict nothing.
        if (local.size() >= HematicConfig.PER_CHUNK.get()) remove(local.iterator().next());
        if (films.size() >= HematicConfig.MAX_FILMS.get()) remove(films.keySet().iterator().next());
        BloodCanvas created = new BloodCanvas();
        long now = level.getGameTime();
        created.lastMaintenance = created.lastPaintTick = created.lastTick = now;
        SurfaceGeometry.refresh(level, key, created);
        films.put(key, created);
        workQueue.addLast(key);
        chunks.computeIfAbsent(key.chunk(), ignored -> new LinkedHashSet<>()).add(key);
        touch(key);
        return created;
    }

    /**
     * Works like getOrCreate but registers a canvas supplied by the caller, resetting its
     * timestamps and skipping the geometry refresh; if a film already exists for the key, that
     * film is returned and the supplied canvas is left unregistered.
     */
    public BloodCanvas install(ServerLevel level, SurfaceKey key, BloodCanvas checked) {
        BloodCanvas existing = films.get(key);
        if (existing != null) return existing;
        // Uses get rather than computeIfAbsent, so no empty set is added before the cap check.
        LinkedHashSet<SurfaceKey> local = chunks.get(key.chunk());
        if (local != null && local.size() >= HematicConfig.PER_CHUNK.get()) remove(local.iterator().next());
        if (films.size() >= HematicConfig.MAX_FILMS.get()) remove(films.keySet().iterator().next());
        long now = level.getGameTime();
        checked.lastMaintenance = checked.lastPaintTick = checked.lastTick = now;
        films.put(key, checked);
        workQueue.addLast(key);
        chunks.computeIfAbsent(key.chunk(), ignored -> new LinkedHashSet<>()).add(key);
        touch(key);
        return checked;
    }

    /**
     * Clearing any pending removal first means a film that is removed and then added again ends up
     * only in dirty.
     */
    public void touch(SurfaceKey key) { removed.remove(key); dirty.add(key); setDirty(); }

    /**
     * Returns early for unknown keys, so removing the same key twice neither adds it to removed
     * again nor marks the store.
     */
    public void remove(SurfaceKey key) {
        if (films.remove(key) == null) return;
        workQueue.remove(key);
        LinkedHashSet<SurfaceKey> local = chunks.get(key.chunk());
        if (local != null) { local.remove(key); if (local.isEmpty()) chunks.remove(key.chunk()); }
        dirty.remove(key); removed.add(key); setDirty();
    }

    public static BloodStore load(CompoundTag root, HolderLookup.Provider provider) {
        BloodStore store = new BloodStore();
        ListTag surfaces = root.getList("surfaces", Tag.TAG_COMPOUND);
        // Only the first MAX_FILMS list entries are read, including entries that are then skipped;
        // with 10 entries and a cap of 8, the last two are never looked at.
        int count = Math.min(surfaces.size(), HematicConfig.MAX_FILMS.get());
        for (int i = 0; i < count; i++) {
            CompoundTag tag = surfaces.getCompound(i);
            int face = tag.getInt("face"), plane = tag.getInt("plane");
            // A rejected entry is skipped and the rest of the load carries on.
            if (face < 0 || face > 5 || plane < 0 || plane > 256) continue;
            SurfaceKey key = new SurfaceKey(BlockPos.of(tag.getLong("pos")), Direction.from3DDataValue(face), plane);
            int[] mass = tag.getIntArray("mass"), liquid = tag.getIntArray("liquid");
            // mass must have one of the three lengths accepted here, and liquid must have the same
            // length.
            if ((mass.length != 576 && mass.length != 1024 && mass.length != 2304) || mass.length != liquid.length) continue;
            BloodCanvas canvas = BloodCanvas.restore(floats(mass), floats(liquid),
                floats(tag.getIntArray("flowU")), floats(tag.getIntArray("flowV")), floats(tag.getIntArray("stain")));
            byte[] pigments = tag.getByteArray("pigments");
            // Pigments are kept only when there is exactly one per cell; each stored byte goes
            // through FluidPalette.of and is stored as that palette entry's ordinal.
            if (pigments.length == BloodCanvas.CELLS) for (int j = 0; j < pigments.length; j++) canvas.pigments[j] = (byte) FluidPalette.of(pigments[j]).ordinal();
            canvas.lastTick = tag.getLong("time");
            // Tags without paintTime or weatherTime fall back to the film's last tick time.
            canvas.lastPaintTick = tag.contains("paintTime") ? tag.getLong("paintTime") : canvas.lastTick;
            canvas.lastMaintenance = tag.contains("weatherTime") ? tag.getLong("weatherTime") : canvas.lastTick;
            // Loaded films are not added to dirty; only later touch calls put them there.
            store.films.put(key, canvas); store.workQueue.addLast(key);
            store.chunks.computeIfAbsent(key.chunk(), ignored -> new LinkedHashSet<>()).add(key);
        }
        for (Tag value : root.getList("flows", Tag.TAG_COMPOUND)) {
            // At most 64 flows are kept; reaching that limit ends the load, so any later flow
            // entries are ignored.
            if (store.flows.size() >= 64) return store;
            CompoundTag f = (CompoundTag) value;
            int face = f.getInt("face");
            if (face < 0 || face > 5) continue;
            // reserve must be finite and lie in (0, 128].
            float reserve = f.getFloat("reserve"); if (!Float.isFinite(reserve) || reserve <= 0 || reserve > 128) continue;
            SurfaceKey key = new SurfaceKey(BlockPos.of(f.getLong("pos")), Direction.from3DDataValue(face), f.getInt("plane"));
            SurfaceFlow flow = new SurfaceFlow(key, f.getDouble("u"), f.getDouble("v"), f.getDouble("vu"), f.getDouble("vv"),
                f.getDouble("radius"), reserve, f.getFloat("wet"), f.getLong("seed"));
            flow.age = f.getInt("age"); flow.pigment = (byte) FluidPalette.of(f.getByte("pigment")).ordinal();
            // Summing the five doubles lets one finiteness check catch a NaN or infinity in any of
            // them; the flow is also kept only with a radius strictly between 0 and 3 and an age
            // from 0 to 24.
            if (Double.isFinite(flow.u + flow.v + flow.vu + flow.vv + flow.radius) && flow.radius > 0 && flow.radius < 3 && flow.age >= 0 && flow.age < 25) store.flows.add(flow);
        }
        return store;
    }

    /**
     * Films are written in eviction order, and load reads them back in list order, so the
     * oldest-first order survives a reload.
     */
    public CompoundTag save(CompoundTag root, HolderLookup.Provider provider) {
        ListTag surfaces = new ListTag();
        films.forEach((key, film) -> { CompoundTag tag = new CompoundTag();
            tag.putLong("pos", key.pos().asLong()); tag.putInt("face", key.face().get3DDataValue()); tag.putInt("plane", key.plane());
            tag.putLong("time", film.lastTick); tag.putLong("paintTime", film.lastPaintTick); tag.putLong("weatherTime", film.lastMaintenance);
            int[] mass = new int[BloodCanvas.CELLS], liquid = new int[BloodCanvas.CELLS];
            // Raw bit copies keep each float exact, NaN payloads included; floats turns them back
            // on load.
            for (int i = 0; i < BloodCanvas.CELLS; i++) { mass[i] = Float.floatToRawIntBits(film.mass[i]); liquid[i] = Float.floatToRawIntBits(film.liquid[i]); }
            tag.putByteArray("pigments", film.pigments);
            tag.putIntArray("mass", mass); tag.putIntArray("liquid", liquid);
            surfaces.add(tag); });
        ListTag flows = new ListTag();
        for (SurfaceFlow flow : this.flows) { CompoundTag f = new CompoundTag();
            f.putLong("pos", flow.key.pos().asLong()); f.putInt("face", flow.key.face().ordinal()); f.putInt("plane", flow.key.plane());
            f.putDouble("u", flow.u); f.putDouble("v", flow.v); f.putDouble("vu", flow.vu); f.putDouble("vv", flow.vv); f.putDouble("radius", flow.radius);
            f.putFloat("reserve", flow.reserve); f.putFloat("wet", flow.wet); f.putLong("seed", flow.seed); f.putInt("age", flow.age); f.putByte("pigment", flow.pigment); flows.add(f); }
        root.put("flows", flows);
        root.putInt("version", 5); root.putInt("resolution", BloodCanvas.N);
        root.put("surfaces", surfaces); return root;
    }

    /**
     * Turns each int back into the float whose raw bits it holds.
     */
    private static float[] floats(int[] bits) { float[] out = new float[bits.length]; for (int i = 0; i < bits.length; i++) out[i] = Float.intBitsToFloat(bits[i]); return out; }
}
