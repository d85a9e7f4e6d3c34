// Stand-in for Sable's LevelPlot, a body's region of block space: the members the mod calls, not the real class.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * A square of SIZE x SIZE chunks, full height, in the body's level; every position in it belongs
 * to the body. Plots lie in slots along the far z edge of the host's loaded square, so the level
 * counts their chunks as loaded. The blocks the body is made of are listed here.
 */
public class LevelPlot {
    public static final int SIZE = 4;
    public static final int SLOTS = 32;
    private final ChunkPos origin;
    private final Set<BlockPos> blocks = new LinkedHashSet<>();
    private BoundingBox3d bounds;
    private SubLevel subLevel;

    public LevelPlot(ChunkPos origin) {
        this.origin = origin;
    }

    /** The lowest chunk of the plot in a slot, 0 to SLOTS - 1. */
    public static ChunkPos slotOrigin(int slot) {
        return new ChunkPos(-32 + slot % 16 * SIZE, 24 + slot / 16 * SIZE);
    }

    public ChunkPos getOrigin() {
        return origin;
    }

    public boolean contains(int chunkX, int chunkZ) {
        return chunkX >= origin.x && chunkX < origin.x + SIZE && chunkZ >= origin.z && chunkZ < origin.z + SIZE;
    }

    public boolean contains(BlockPos pos) {
        return contains(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }

    public void setSubLevel(SubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public Set<BlockPos> getBlocks() {
        return Collections.unmodifiableSet(blocks);
    }

    public void addBlock(BlockPos pos) {
        if (!contains(pos)) throw new IllegalArgumentException(pos + " is outside the plot at " + origin);
        if (blocks.add(pos.immutable())) bounds = null;
    }

    public void removeBlock(BlockPos pos) {
        if (blocks.remove(pos)) bounds = null;
    }

    /** Box around the listed blocks in the plot's own space, or null when there are none. */
    public BoundingBox3d getLocalBounds() {
        if (bounds == null && !blocks.isEmpty()) bounds = bounds(blocks);
        return bounds;
    }

    /** Box around whole blocks: from the lowest corner to the far corner of the highest. */
    public static BoundingBox3d bounds(Iterable<BlockPos> positions) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : positions) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
        }
        return new BoundingBox3d(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
    }

    /** The block entities on the listed blocks that take part in the body's physics. */
    public Iterable<BlockEntitySubLevelActor> getBlockEntityActors() {
        List<BlockEntitySubLevelActor> actors = new ArrayList<>();
        if (subLevel == null) return actors;
        for (BlockPos pos : blocks)
            if (subLevel.getLevel().getBlockEntity(pos) instanceof BlockEntitySubLevelActor actor) actors.add(actor);
        return actors;
    }
}
