/*
 * Connects the blood-stain store to Sable sub-levels, which are bodies whose blocks sit in their
 * own local coordinates and are placed in the world by a pose. Positions, frames, velocities and
 * raycasts are converted between local and world space through each body's logical pose on the
 * server, or its interpolated render pose on the client. Stain chunks inside a body are sent to
 * the players tracking it through a per-level queue that tick() drains a few entries at a time. A
 * per-container observer removes queued syncs and stains when a body goes away. During block
 * assembly, beginMove() snapshots stains on a per-thread stack and the matching finishMove()
 * re-keys, resamples and installs them at their transformed positions.
 */
package dev.elrerel.hematic.compat;

import dev.elrerel.hematic.BloodNetwork;
import dev.elrerel.hematic.BloodStore;
import dev.elrerel.hematic.BloodWorld;
import dev.elrerel.hematic.FluidTrace;
import dev.elrerel.hematic.SurfaceGeometry;
import dev.elrerel.hematic.SurfaceKey;
import dev.elrerel.hematic.core.BloodCanvas;
import dev.elrerel.hematic.core.SurfaceFlow;
import dev.elrerel.hematic.core.SurfaceFrame;
import dev.elrerel.hematic.core.SurfaceWash;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

public final class SableSurfaces {
    /**
     * One pending send of a stain chunk to a player; record equality over player, body id and
     * packed chunk lets the LinkedHashSet drop repeats while keeping first-in order.
     */
    private record Sync(UUID player, UUID body, long chunk) {
    }

    /**
     * Weak keys let a discarded level be collected; unload() also removes its queue explicitly.
     */
    private static final Map<ServerLevel, LinkedHashSet<Sync>> QUEUES = new WeakHashMap<>();
    /**
     * Holds each container that already has our observer, so observe() registers at most one per
     * container. Synchronized, as the client and the integrated server observe from their own
     * threads.
     */
    private static final Set<SubLevelContainer> OBSERVED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public static boolean moving(Level level, BlockPos pos) {
        return Sable.HELPER.getContaining(level, pos) != null;
    }

    /**
     * Compares the containing bodies by identity, so two positions that are both outside any body
     * also count as the same.
     */
    public static boolean same(Level level, BlockPos source, BlockPos target) {
        return Sable.HELPER.getContaining(level, source) == Sable.HELPER.getContaining(level, target);
    }

    /**
     * For an entity tracked by a body but standing outside that body's local region, the world
     * position is mapped into the body's local space with the inverse logical pose; otherwise the
     * position is returned as is.
     */
    public static Vec3 foot(Entity entity) {
        SubLevel body = ((EntityMovementExtension) entity).sable$getTrackingSubLevel();
        if (body != null && Sable.HELPER.getContaining(entity.level(), entity.position()) != body)
            return body.logicalPose().transformPositionInverse(entity.position());
        return entity.position();
    }

    /**
     * Local positions inside a body are mapped to world space; any other position is returned
     * unchanged.
     */
    public static Vec3 world(Level level, Vec3 vec) {
        SubLevel body = Sable.HELPER.getContaining(level, vec);
        return body == null ? vec : body.logicalPose().transformPosition(vec);
    }

    /**
     * The frame's axes are the world images of the block's unit edges, found by transforming
     * corner plus axis and subtracting the transformed corner; e.g. a body only translated by
     * (10,0,0) gives origin local+(10,0,0) and axes (1,0,0), (0,1,0), (0,0,1).
     */
    public static SurfaceFrame frame(Level level, BlockPos pos, float partial) {
        SubLevel body = Sable.HELPER.getContaining(level, pos);
        Vec3 local = Vec3.atLowerCornerOf(pos);
        if (body == null)
            return SurfaceFrame.fixed(local);
        // The client uses the render pose at the partial tick so stains follow the drawn body; the
        // server uses the logical pose.
        Pose3dc pose = level.isClientSide ? ClientPose.pose(body, partial) : body.logicalPose();
        Vec3 origin = pose.transformPosition(local);
        return new SurfaceFrame(local, origin,
                pose.transformPosition(local.add(1, 0, 0)).subtract(origin),
                pose.transformPosition(local.add(0, 1, 0)).subtract(origin),
                pose.transformPosition(local.add(0, 0, 1)).subtract(origin), true);
    }

    /**
     * Holds the ClientSubLevel cast, which frame() reaches only for client-side levels.
     */
    private static final class ClientPose {
        static Pose3dc pose(SubLevel body, float partial) {
            return ((ClientSubLevel) body).renderPose(partial);
        }
    }

    /**
     * Returns zero outside any body; Sable's velocity is divided by 20, so 20 blocks per second
     * becomes 1 block per tick.
     */
    public static Vec3 velocity(Level level, Vec3 local) {
        if (!moving(level, BlockPos.containing(local)))
            return Vec3.ZERO;
        Vector3d velocity = Sable.HELPER.getVelocity(level, new Vector3d(local.x, local.y, local.z), new Vector3d());
        // per second to per tick
        return new Vec3(velocity.x / 20.0, velocity.y / 20.0, velocity.z / 20.0);
    }

    /**
     * Traces the world between the world-space endpoints, then traces each intersecting body in
     * its own local space, keeping the hit closest to the world start by squared distance. A
     * winning body hit is returned in that body's local coordinates.
     */
    public static BlockHitResult clip(Level level, ClipContext clip) {
        Vec3 from = world(level, clip.getFrom());
        Vec3 to = world(level, clip.getTo());
        ClipContext global = context(clip, from, to);
        BlockHitResult best = FluidTrace.rawClip(level, global);
        // A miss starts at MAX_VALUE so any body hit replaces it.
        double distance = best.getType() == HitResult.Type.MISS ? Double.MAX_VALUE
                : from.distanceToSqr(best.getLocation());
        ClipContextExtension ext = (ClipContextExtension) clip;
        BoundingBox3d bounds = new BoundingBox3d(from, to);
        for (SubLevel body : Sable.HELPER.getAllIntersecting(level, bounds)) {
            // Bodies excluded by the context's ignored sub-level or its ignore predicate are not
            // traced.
            if (body == ext.sable$getIgnoredSubLevel()
                    || ext.sable$getSubLevelIgnoring() != null && ext.sable$getSubLevelIgnoring().test(body))
                continue;
            Pose3d pose = body.logicalPose();
            ClipContext local = context(clip, pose.transformPositionInverse(from), pose.transformPositionInverse(to));
            BlockHitResult hit = FluidTrace.rawClip(body.getLevel(), local);
            if (hit.getType() == HitResult.Type.MISS)
                continue;
            // The local hit is mapped back to world space so its distance compares with the world
            // hit.
            double hitDistance = from.distanceToSqr(pose.transformPosition(hit.getLocation()));
            if (hitDistance < distance) {
                distance = hitDistance;
                best = hit;
            }
        }
        return best;
    }

    /**
     * The copy always uses COLLIDER blocks, ANY fluid and an empty collision context, but asks the
     * source context for block and fluid shapes, so its shape overrides still apply on the new
     * endpoints.
     */
    private static ClipContext context(ClipContext source, Vec3 from, Vec3 to) {
        return new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY,
                CollisionContext.empty()) {
            public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
                return source.getBlockShape(state, level, pos);
            }

            public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
                return source.getFluidShape(state, level, pos);
            }
        };
    }

    /**
     * OBSERVED.add returns false for a container seen before, so each container gets one observer
     * however often this is called. On the client, removal is reported through
     * PhysicsSpaces.clientRemoval with a predicate matching positions inside the removed body.
     */
    public static void observe(Level level) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !OBSERVED.add(container))
            return;
        container.addObserver(new SubLevelObserver() {
            public void onSubLevelRemoved(SubLevel body, SubLevelRemovalReason reason) {
                if (level instanceof ServerLevel server) {
                    LinkedHashSet<Sync> queue = QUEUES.get(server);
                    if (queue != null)
                        queue.removeIf(s -> s.body.equals(body.getUniqueId()));
                    // Queued syncs for the body are always dropped, but stored films and flows are
                    // deleted only for the REMOVED reason.
                    if (reason == SubLevelRemovalReason.REMOVED) {
                        BloodWorld world = BloodWorld.get(server);
                        // Iterating a copy of the keys keeps the loop apart from whatever
                        // store.remove changes.
                        for (SurfaceKey key : List.copyOf(world.store.films.keySet()))
                            if (Sable.HELPER.getContaining(level, key.pos()) == body)
                                world.store.remove(key);
                        world.store.flows.removeIf(f -> Sable.HELPER.getContaining(level, f.key.pos()) == body);
                    }
                } else
                    PhysicsSpaces.clientRemoval
                            .accept(pos -> Sable.HELPER.getContaining(level, pos) == body);
            }
        });
    }

    /**
     * Queues every stored stain chunk inside the body for this player. Once the level's queue
     * holds 4096 entries the method returns, and the remaining chunks are not queued.
     */
    public static void queueSync(ServerPlayer player, ServerSubLevel body) {
        ServerLevel level = player.serverLevel();
        observe(level);
        LinkedHashSet<Sync> queue = QUEUES.computeIfAbsent(level, l -> new LinkedHashSet<>());
        for (long chunk : BloodWorld.get(level).store.chunks.keySet()) {
            if (queue.size() >= 4096)
                return;
            if (Sable.HELPER.getContaining(level, new ChunkPos(chunk)) == body)
                queue.add(new Sync(player.getUUID(), body.getUniqueId(), chunk));
        }
    }

    public static int queuedSyncs(ServerLevel level) {
        LinkedHashSet<Sync> queue = QUEUES.get(level);
        return queue == null ? 0 : queue.size();
    }

    /**
     * Sends at most two requests per call, oldest first; e.g. ten queued requests take five ticks.
     * Each request is removed even when it cannot be sent: the player must be present, the body
     * must still exist and the player must still track it.
     */
    public static void tick(ServerLevel level) {
        observe(level);
        LinkedHashSet<Sync> queue = QUEUES.get(level);
        if (queue == null || queue.isEmpty())
            return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        int budget = 2;
        // budget-- > 0 passes for budget 2 and 1, then stops at 0.
        for (Iterator<Sync> it = queue.iterator(); it.hasNext() && budget-- > 0;) {
            Sync request = it.next();
            it.remove();
            ServerPlayer player = (ServerPlayer) level.getPlayerByUUID(request.player);
            SubLevel body = container == null ? null : container.getSubLevel(request.body);
            if (player != null && body instanceof ServerSubLevel server && server.getTrackingPlayers().contains(request.player))
                BloodWorld.get(level).sendChunk(player, new ChunkPos(request.chunk));
        }
    }

    public static void unload(ServerLevel level) {
        QUEUES.remove(level);
    }

    /**
     * Returns true after sending the packet to each tracking player present in the level, and
     * false, sending nothing, when the chunk is not in a server sub-level.
     */
    public static boolean send(ServerLevel level, ChunkPos chunk, BloodNetwork.Films packet) {
        SubLevel body = Sable.HELPER.getContaining(level, chunk);
        if (!(body instanceof ServerSubLevel server))
            return false;
        for (UUID id : server.getTrackingPlayers())
            if (level.getPlayerByUUID(id) instanceof ServerPlayer player)
                PacketDistributor.sendToPlayer(player, packet);
        return true;
    }

    /**
     * Faces whose world normal points down beyond y = -0.05 never count as rained on; others test
     * rain at the world point 0.03 off the surface center along the normal.
     */
    public static boolean raining(ServerLevel level, SurfaceKey key) {
        SurfaceFrame frame = frame(level, key.pos(), 1);
        Vec3 normal = frame.normal(key.normal());
        if (normal.y < -0.05)
            return false;
        return level.isRainingAt(BlockPos.containing(frame.point(key.point(0.5, 0.5)).add(normal.scale(0.03))));
    }

    /**
     * Clears each texel whose world point, 0.02 off the surface along its local normal, lies in a
     * water volume of the blocks around the frame. Returns the total mass removed and the local
     * point of the first washed texel in row order, or zero and null.
     */
    public static SurfaceWash.Result wash(Level level, SurfaceKey key, BloodCanvas canvas) {
        SurfaceFrame frame = frame(level, key.pos(), 1);
        AABB bounds = frame.bounds().inflate(0.025);
        ArrayList<AABB> waters = new ArrayList<>();
        // Frames wider than 4 blocks on any axis wash nothing, which bounds the block scan.
        if (bounds.getXsize() > 4 || bounds.getYsize() > 4 || bounds.getZsize() > 4)
            return new SurfaceWash.Result(0, null);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ)))
            waters.addAll(FluidTrace.waterVolumes(level, pos));
        if (waters.isEmpty())
            return new SurfaceWash.Result(0, null);
        float removed = 0;
        Vec3 point = null;
        for (int y = 0; y < BloodCanvas.N; y++)
            for (int x = 0; x < BloodCanvas.N; x++) {
                int i = x + y * BloodCanvas.N;
                if (canvas.mass[i] <= 0)
                    continue;
                Vec3 local = key.point((x + 0.5) / BloodCanvas.N, (y + 0.5) / BloodCanvas.N).add(key.normal().scale(0.02));
                if (!SurfaceWash.contains(waters, frame.point(local)))
                    continue;
                removed += canvas.mass[i];
                // Mass and liquid go to zero; pigments are left as they were.
                canvas.liquid[i] = canvas.mass[i] = 0;
                if (point == null)
                    point = local;
            }
        // The revision changes only when some mass was removed.
        if (removed > 0)
            canvas.revision++;
        return new SurfaceWash.Result(removed, point);
    }

    /**
     * A film canvas copied before a move, keyed by its pre-move surface.
     */
    private record Moved(SurfaceKey key, BloodCanvas canvas) {
    }

    private record Move(ServerLevel level, SubLevelAssemblyHelper.AssemblyTransform transform,
            List<Moved> stains) {
    }

    /**
     * A per-thread stack, so nested beginMove and finishMove pairs match last-in first-out.
     */
    private static final ThreadLocal<ArrayDeque<Move>> MOVES = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Must be followed by finishMove() on the same thread. Copies each film on one of the given
     * positions, with pigments and tick fields; a move is pushed even when nothing was copied, so
     * the pops stay paired.
     */
    public static void beginMove(ServerLevel level, SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> positions) {
        BloodStore store = BloodWorld.get(level).store;
        ArrayList<Moved> snapshot = new ArrayList<>();
        if (!store.films.isEmpty() || !store.flows.isEmpty()) {
            for (BlockPos pos : positions) {
                // Chunk index entries are filtered to the exact block position.
                var keys = store.chunks.get(new ChunkPos(pos).toLong());
                if (keys == null)
                    continue;
                for (SurfaceKey key : keys) {
                    if (!key.pos().equals(pos))
                        continue;
                    BloodCanvas source = store.films.get(key);
                    if (source == null)
                        continue;
                    BloodCanvas copy = BloodCanvas.restore(source.mass, source.liquid);
                    System.arraycopy(source.pigments, 0, copy.pigments, 0, BloodCanvas.CELLS);
                    copy.lastTick = source.lastTick;
                    copy.lastPaintTick = source.lastPaintTick;
                    copy.lastMaintenance = source.lastMaintenance;
                    // fold active flows into the snapshot
                    for (SurfaceFlow flow : store.flows)
                        if (flow.key.equals(key)) {
                            // Each flow on the key is stamped into the copy with its pigment,
                            // reserve and wetness, so unfinished flows travel as deposited stain.
                            copy.paintPigment = flow.pigment;
                            copy.stamp(flow.shape(), 0, 0, flow.reserve, flow.wet, 0, 0);
                        }
                    snapshot.add(new Moved(key, copy));
                }
            }
        }
        MOVES.get().push(new Move(level, transform, snapshot));
    }

    /**
     * Pops the latest move and drops the thread-local once the stack is empty. Each stain is
     * re-keyed at its transformed position, with a face picked from the nearest direction of the
     * transformed normal, resampled onto the new grid and installed in the target level's store.
     */
    public static void finishMove() {
        ArrayDeque<Move> moves = MOVES.get();
        if (moves.isEmpty())
            return;
        Move move = moves.pop();
        if (moves.isEmpty())
            MOVES.remove();
        BloodStore source = BloodWorld.get(move.level).store;
        BloodStore target = BloodWorld.get(move.transform.getLevel()).store;
        for (Moved stain : move.stains) {
            SurfaceKey oldKey = stain.key;
            BlockPos newPos = move.transform.apply(oldKey.pos());
            // Stains that did not move, or whose new block is air, are skipped and stay in the
            // source store.
            if ((newPos.equals(oldKey.pos()) && move.level == move.transform.getLevel())
                    || move.transform.getLevel().getBlockState(newPos).isAir())
                continue;
            Vec3 center = move.transform.apply(oldKey.point(0.5, 0.5));
            Vec3 normalTip = move.transform.apply(oldKey.point(0.5, 0.5).add(oldKey.normal()));
            Vec3 newNormal = normalTip.subtract(center);
            SurfaceKey newKey = SurfaceKey.of(new BlockHitResult(center,
                    Direction.getNearest(newNormal.x, newNormal.y, newNormal.z), newPos, false));
            BloodCanvas resampled = new BloodCanvas();
            // resample each texel into the transformed surface's grid
            for (int y = 0; y < BloodCanvas.N; y++)
                for (int x = 0; x < BloodCanvas.N; x++) {
                    int i = x + y * BloodCanvas.N;
                    // Each old texel center is transformed and floored into a new texel, clamped
                    // to the grid; mass and liquid add up while the last pigment written wins, so
                    // several old texels can share one new cell.
                    Vec3 local = move.transform.apply(oldKey.point((x + .5) / BloodCanvas.N, (y + .5) / BloodCanvas.N));
                    int u = Math.clamp((int) Math.floor(newKey.u(local) * BloodCanvas.N), 0, BloodCanvas.N - 1);
                    int v = Math.clamp((int) Math.floor(newKey.v(local) * BloodCanvas.N), 0, BloodCanvas.N - 1);
                    int j = u + v * BloodCanvas.N;
                    resampled.mass[j] += stain.canvas.mass[i];
                    resampled.liquid[j] += stain.canvas.liquid[i];
                    resampled.pigments[j] = stain.canvas.pigments[i];
                }
            // The old film and its flows leave the source store before installation, which may
            // target another level.
            source.remove(oldKey);
            source.flows.removeIf(flow -> flow.key.equals(oldKey));
            SurfaceGeometry.refresh(move.transform.getLevel(), newKey, resampled);
            BloodCanvas installed = target.install(move.transform.getLevel(), newKey, resampled);
            // A different returned canvas means one already existed at the new key; the two are
            // merged with mass capped at 48, e.g. 40 plus 20 gives 48, and liquid capped at the
            // merged mass.
            if (installed != resampled) {
                for (int i = 0; i < BloodCanvas.CELLS; i++) {
                    installed.mass[i] = Math.min(48, installed.mass[i] + resampled.mass[i]);
                    installed.liquid[i] = Math.min(installed.mass[i],
                            installed.liquid[i] + resampled.liquid[i]);
                    if (resampled.mass[i] > 0)
                        installed.pigments[i] = resampled.pigments[i];
                }
            }
            // Tick fields come from the snapshot even when merging into an existing canvas.
            installed.lastTick = stain.canvas.lastTick;
            installed.lastPaintTick = stain.canvas.lastPaintTick;
            installed.lastMaintenance = stain.canvas.lastMaintenance;
            installed.revision++;
            target.touch(newKey);
        }
    }

    private SableSurfaces() {
    }
}
