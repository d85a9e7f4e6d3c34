/*
 * Answers the dissolve simulation's water questions on the client: whether a point is in water,
 * how the water flows there, and which water boxes lie near a point. Each block's answer is cached
 * as a cell holding the water boxes in world coordinates, with the block's solid collision parts
 * cut away, and the fluid's flow vector. beginTick wipes the cache whenever the game time changes,
 * so every plume updated in the same tick shares the same lookups. The cache holds at most 256
 * cells. Once it is full, contains and flow query the world directly for uncached blocks, while
 * boxes treats those blocks as dry.
 */
package dev.elrerel.hematic.client;

import dev.elrerel.hematic.FluidTrace;
import dev.elrerel.hematic.core.WaterDissolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Client-side water answers for a plume: which boxes are water and which way they flow,
 * cached per block for the duration of a game tick so that all plumes share the fluid lookups.
 */
public final class WaterMedium implements WaterDissolve.Medium {

    /**
     * The boxes are world-space and number at most 32 per cell.
     */
    private record Cell(List<AABB> boxes, Vec3 flow) {}
    /**
     * One shared answer for non-water blocks, unloaded chunks and lookups past the cache limit.
     */
    private static final Cell EMPTY = new Cell(List.of(), Vec3.ZERO);

    private final Level level;
    private final Map<BlockPos, Cell> cells = new HashMap<>();
    /**
     * Long.MIN_VALUE guarantees that the first beginTick records the real game time.
     */
    private long tick = Long.MIN_VALUE;

    public WaterMedium(Level level) {
        this.level = level;
    }

    /** Drop the cache when the world has ticked on. */
    public void beginTick() {
        // Calls within the same game time keep the cache; for example, several calls at time 500
        // share one cache, and the first call at 501 clears it.
        if (tick != level.getGameTime()) {
            tick = level.getGameTime();
            cells.clear();
        }
    }

    private Cell cell(BlockPos pos) {
        var cell = cells.get(pos);
        if (cell != null) return cell;
        // Unloaded and over-limit positions are answered with EMPTY but not stored, so a chunk
        // that loads later in the tick is read correctly on its next lookup.
        if (cells.size() >= 256 || !level.hasChunkAt(pos)) return EMPTY;
        // BlockPos.betweenClosed hands out one mutable position that changes each iteration, so
        // the key must be copied before it is stored in the map.
        pos = pos.immutable();
        FluidState fluid = level.getFluidState(pos);
        // Dry blocks are cached too, so repeated misses cost one world lookup per tick.
        if (!fluid.is(FluidTags.WATER)) {
            cells.put(pos, EMPTY);
            return EMPTY;
        }

        VoxelShape shape = fluid.getShape(level, pos);
        VoxelShape solid = level.getBlockState(pos).getCollisionShape(level, pos);
        // ONLY_FIRST keeps the parts of the fluid shape outside the block's collision shape, for
        // example the water around a waterlogged block's solid parts.
        if (!solid.isEmpty()) shape = Shapes.joinUnoptimized(shape, solid, BooleanOp.ONLY_FIRST);
        var boxes = new ArrayList<AABB>();
        // Boxes beyond the first 32 are dropped.
        for (var box : shape.toAabbs()) if (boxes.size() < 32) boxes.add(box.move(pos));
        cell = new Cell(List.copyOf(boxes), fluid.getFlow(level, pos));
        cells.put(pos, cell);
        return cell;
    }

    @Override
    public boolean contains(Vec3 point) {
        var pos = BlockPos.containing(point);
        // Once the cache is full, uncached blocks are answered by the world directly.
        if (cells.size() >= 256 && !cells.containsKey(pos))
            return FluidTrace.inWater(level, point);
        for (var box : cell(pos).boxes)
            if (box.contains(point)) return true;
        return false;
    }

    @Override
    public Vec3 flow(Vec3 point) {
        var pos = BlockPos.containing(point);
        // The fallback mirrors contains: it reads the flow straight from the world, and returns
        // zero flow for unloaded chunks.
        if (cells.size() >= 256 && !cells.containsKey(pos)) {
            return level.hasChunkAt(pos) ? level.getFluidState(pos).getFlow(level, pos) : Vec3.ZERO;
        }
        return cell(pos).flow;
    }

    @Override
    public List<AABB> boxes(Vec3 center, double radius) {
        // Scans every block in the inclusive cube around the center; for example, radius 0.5
        // around (10.2, 64.7, 3.0) covers blocks 9–10, 64–65 and 2–3, which is 8 blocks.
        var out = new ArrayList<AABB>();
        for (var pos : BlockPos.betweenClosed(
                BlockPos.containing(center.add(-radius, -radius, -radius)),
                BlockPos.containing(center.add(radius, radius, radius)))) {
            for (var box : cell(pos).boxes) addMerged(out, box);
        }
        return out;
    }

    /** Fuse a box with any neighbour that shares its full extent on two axes and touches on the third. */
    private static void addMerged(List<AABB> out, AABB next) {
        // Two boxes merge only along a single axis. For example, blocks spanning x 0–1 and x 1–2
        // with identical y and z extents become one box spanning x 0–2.
        for (var i = 0; i < out.size(); i++) {
            var current = out.get(i);
            boolean merge =
                    (current.minY == next.minY && current.maxY == next.maxY
                            && current.minZ == next.minZ && current.maxZ == next.maxZ
                            && touch(current.minX, current.maxX, next.minX, next.maxX))
                    || (current.minX == next.minX && current.maxX == next.maxX
                            && current.minZ == next.minZ && current.maxZ == next.maxZ
                            && touch(current.minY, current.maxY, next.minY, next.maxY))
                    || (current.minX == next.minX && current.maxX == next.maxX
                            && current.minY == next.minY && current.maxY == next.maxY
                            && touch(current.minZ, current.maxZ, next.minZ, next.maxZ));
            if (merge) {
                // minmax gives the smallest box that encloses both.
                next = current.minmax(next);
                out.remove(i);
                i = -1;   // re-scan: the grown box may now touch an earlier one
            }
        }
        // A box that merged always fits here, because its partner was removed first. A box that
        // did not merge is dropped once 32 boxes are held.
        if (out.size() < 32) out.add(next);
    }

    private static boolean touch(double minA, double maxA, double minB, double maxB) {
        // Overlapping or abutting intervals both count as touching, and the 1e-7 slack absorbs
        // floating-point gaps at shared faces.
        return minA <= maxB + 1e-7 && minB <= maxA + 1e-7;
    }

    /**
     * At most 256, because cell stops storing new blocks once the map reaches that size.
     */
    public int cachedCells() {
        return cells.size();
    }
}
