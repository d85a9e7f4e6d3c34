// Stand-in for Sable's SubLevelAssemblyHelper, which turns world blocks into a body: the members the mod calls, not the real class.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SubLevelAssemblyHelper {
    private static final int PLOT_FLOOR = 128;

    private SubLevelAssemblyHelper() {
    }

    /**
     * Where moved blocks go: turned by quarter turns about the vertical axis through the block
     * space's origin (north to east for one), then shifted by a whole-block offset, into a level.
     */
    public static class AssemblyTransform {
        private final ServerLevel level;
        private final Vec3i offset;
        private final int turns;

        public AssemblyTransform(ServerLevel level, Vec3i offset) {
            this(level, offset, 0);
        }

        public AssemblyTransform(ServerLevel level, Vec3i offset, int turns) {
            this.level = level;
            this.offset = offset;
            this.turns = Math.floorMod(turns, 4);
        }

        public BlockPos apply(BlockPos pos) {
            return BlockPos.containing(apply(Vec3.atCenterOf(pos)));
        }

        public Vec3 apply(Vec3 point) {
            double x = point.x, z = point.z;
            for (int i = 0; i < turns; i++) {
                double t = x;
                x = -z;
                z = t;
            }
            return new Vec3(x + offset.getX(), point.y + offset.getY(), z + offset.getZ());
        }

        public ServerLevel getLevel() {
            return level;
        }
    }

    /**
     * Makes a body of the given non-air blocks: they move into the middle of a new plot, the lowest
     * at height PLOT_FLOOR, high above the flat world's ground, so a plot holds nothing but its
     * body's blocks, with room around them. The body's pose puts them back where they stood.
     * Block entities are not carried.
     */
    public static ServerSubLevel assemble(ServerLevel level, Iterable<BlockPos> blocks) {
        List<BlockPos> moved = new ArrayList<>();
        for (BlockPos pos : blocks) if (!level.getBlockState(pos).isAir()) moved.add(pos.immutable());
        if (moved.isEmpty()) throw new IllegalArgumentException("Nothing to assemble");
        BoundingBox3d box = LevelPlot.bounds(moved);
        int minX = (int) box.minX, minY = (int) box.minY, minZ = (int) box.minZ;
        int maxX = (int) box.maxX - 1, maxY = (int) box.maxY - 1, maxZ = (int) box.maxZ - 1;
        if (maxX - minX >= LevelPlot.SIZE * 16 || maxZ - minZ >= LevelPlot.SIZE * 16 || maxY - minY >= level.getMaxBuildHeight() - PLOT_FLOOR)
            throw new IllegalArgumentException("Larger than a plot: " + (maxX - minX + 1) + " x " + (maxY - minY + 1) + " x " + (maxZ - minZ + 1));
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerSubLevel body = container.allocate(new Pose3d());
        ChunkPos plot = body.getPlot().getOrigin();
        Vec3i offset = new Vec3i(plot.getMinBlockX() + (LevelPlot.SIZE * 16 - 1 - maxX + minX) / 2 - minX, PLOT_FLOOR - minY,
                plot.getMinBlockZ() + (LevelPlot.SIZE * 16 - 1 - maxZ + minZ) / 2 - minZ);
        Pose3d pose = body.logicalPose();
        pose.position().set((minX + maxX + 1) / 2.0, (minY + maxY + 1) / 2.0, (minZ + maxZ + 1) / 2.0);
        pose.rotationPoint().set(pose.position()).add(offset.getX(), offset.getY(), offset.getZ());
        body.lastPose().set(pose);
        moveBlocks(level, new AssemblyTransform(level, offset), moved);
        return body;
    }

    /**
     * Moves block states from the level to the transform's places, then clears the old places that
     * nothing moved onto. Plots keep their block lists in step.
     */
    public static void moveBlocks(ServerLevel level, AssemblyTransform transform, Iterable<BlockPos> blocks) {
        ServerLevel target = transform.getLevel();
        List<BlockPos> from = new ArrayList<>();
        List<BlockState> states = new ArrayList<>();
        for (BlockPos pos : blocks) {
            from.add(pos.immutable());
            states.add(level.getBlockState(pos));
        }
        Set<BlockPos> filled = new HashSet<>();
        for (int i = 0; i < from.size(); i++) {
            BlockPos to = transform.apply(from.get(i));
            target.setBlock(to, states.get(i), 3);
            filled.add(to);
            SubLevel body = plotBody(target, to);
            if (body != null) body.getPlot().addBlock(to);
        }
        for (BlockPos pos : from) {
            if (target == level && filled.contains(pos)) continue;
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            SubLevel body = plotBody(level, pos);
            if (body != null) body.getPlot().removeBlock(pos);
        }
    }

    private static SubLevel plotBody(ServerLevel level, BlockPos pos) {
        LevelPlot plot = SubLevelContainer.getContainer(level).getPlot(new ChunkPos(pos));
        return plot == null ? null : plot.getSubLevel();
    }
}
