// Stand-in for Minecraft's ServerLevel: the server's world, its players, saved data and ticking, not the real class.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    /** Chunks a player sees around its own, as a view distance. */
    public static final int VIEW_DISTANCE = 8;
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<ServerPlayer, Set<Long>> watched = new HashMap<>();
    private final Map<ServerPlayer, Set<Integer>> tracked = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder) {
        super(dimension, false, new ConcurrentHashMap<>());
        this.server = server;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        if (entity instanceof ServerPlayer p) players.add(p);
        return true;
    }

    @Override
    public void removeEntity(Entity entity) {
        super.removeEntity(entity);
        if (entity instanceof ServerPlayer p) {
            players.remove(p);
            watched.remove(p);
            tracked.remove(p);
        }
    }

    public Entity getEntity(UUID id) {
        for (Entity e : getAllEntities()) if (e.getUUID().equals(id)) return e;
        return null;
    }

    public boolean isTracking(ServerPlayer player, ChunkPos chunk) {
        return players.contains(player) && new ChunkPos(player.blockPosition()).getChessboardDistance(chunk) <= VIEW_DISTANCE;
    }

    /** The chunks a player sees (and the player's client holds): VIEW_DISTANCE around the player's chunk. */
    public static Set<Long> view(ServerPlayer player) {
        ChunkPos centre = new ChunkPos(player.blockPosition());
        Set<Long> chunks = new HashSet<>();
        for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++)
            for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) chunks.add(ChunkPos.asLong(centre.x + dx, centre.z + dz));
        return chunks;
    }

    /** Shows particles to the players near them; returns how many players they were sent to. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        int sent = 0;
        // Only counts the players within 32 blocks and sends them nothing, unlike Minecraft, which
        // sends each of them a particle packet.
        for (ServerPlayer p : players) if (p.distanceToSqr(new Vec3(x, y, z)) < 32 * 32) sent++;
        return sent;
    }

    /** A server tick of this world: time, then entities, between NeoForge's LevelTickEvent.Pre and Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        gameTime++;
        dayTime++;
        for (ServerPlayer p : List.copyOf(players)) updateTracking(p);
        tickEntities();
        for (ServerPlayer p : List.copyOf(players)) if (p.connection != null) p.connection.tick();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    @Override
    protected void tickEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) return;
        entity.tick();
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }

    /** Posts ChunkWatchEvent.Watch for chunks that came into a player's view, and StartTracking for entities. */
    private void updateTracking(ServerPlayer player) {
        Set<Long> seen = watched.computeIfAbsent(player, p -> new HashSet<>());
        Set<Long> now = view(player);
        for (long chunk : now) if (!seen.contains(chunk)) NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(player, new ChunkPos(chunk), this));
        seen.retainAll(now);
        seen.addAll(now);
        Set<Integer> entities = tracked.computeIfAbsent(player, p -> new HashSet<>());
        Set<Integer> visible = new HashSet<>();
        for (Entity e : getAllEntities()) {
            if (e == player || !isTracking(player, new ChunkPos(e.blockPosition()))) continue;
            visible.add(e.getId());
            if (!entities.contains(e.getId())) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, e));
        }
        entities.retainAll(visible);
        entities.addAll(visible);
    }

    public void save() {
        dataStorage.save();
    }
}
