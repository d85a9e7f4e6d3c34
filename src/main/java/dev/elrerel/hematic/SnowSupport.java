/*
 * Decides which blocks count as snow and moves upward-facing stains when the snow height under
 * them changes. top maps a block state to a plane height on a 256 scale, and reseat compares that
 * height with the stain key's plane. On a mismatch it moves the canvas to a new key in the
 * BloodStore, merges it into any canvas already there, refreshes surface geometry and repoints
 * flows. Callers must use the returned key, because the old one is removed from the store.
 */
package dev.elrerel.hematic;

import dev.elrerel.hematic.core.BloodCanvas;
import dev.elrerel.hematic.core.SurfaceFlow;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Snow surfaces: recognizes snow blocks and keeps stains on the current snow top.*/
public final class SnowSupport {
    public static boolean isSnow(BlockState state) {
        return state.getBlock() instanceof SnowLayerBlock || state.is(Blocks.SNOW_BLOCK)
                || state.is(Hematic.SNOW);
    }

    /**
     * LAYERS times 32 turns 1 layer into 32 and 8 layers into 256, which equals the 256 used for
     * full blocks.
     */
    public static int top(BlockState state) {
        return state.getBlock() instanceof SnowLayerBlock
                ? state.getValue(SnowLayerBlock.LAYERS) * 32 : 256;
    }

    /** Re-seats to the current top when the snow height changed under the stain,
     *    merging with any canvas already at the new plane.*/
    public static SurfaceKey reseat(ServerLevel level, BloodStore store, SurfaceKey key, BloodCanvas canvas) {
        BlockState state = level.getBlockState(key.pos());
        // Only UP faces on layer or full snow blocks are re-seated; blocks that count as snow only
        // through the porous_snow tag keep their key.
        if (key.face() != Direction.UP || (!(state.getBlock() instanceof SnowLayerBlock) && !state.is(Blocks.SNOW_BLOCK))
                || key.plane() == top(state)) return key;
        SurfaceKey moved = new SurfaceKey(key.pos(), Direction.UP, top(state));
        // Timestamps are copied first because install may return a different canvas that must
        // inherit them.
        long tick = canvas.lastTick, paint = canvas.lastPaintTick, maintenance = canvas.lastMaintenance;
        store.remove(key);
        BloodCanvas absorber = store.install(level, moved, canvas);
        if (absorber != canvas) {
            for (int index = 0; index < BloodCanvas.CELLS; index++) {
                // Mass per cell is capped at 48, for example 40 plus 20 gives 48, and liquid never
                // exceeds the merged mass.
                absorber.mass[index] = Math.min(48f, absorber.mass[index] + canvas.mass[index]);
                absorber.liquid[index] = Math.min(absorber.mass[index],
                        absorber.liquid[index] + canvas.liquid[index]);
                if (canvas.mass[index] > 0f) absorber.pigments[index] = canvas.pigments[index];
            }
        }
        absorber.lastTick = tick;
        absorber.lastPaintTick = paint;
        absorber.lastMaintenance = maintenance;
        absorber.revision++;
        SurfaceGeometry.refresh(level, moved, absorber);
        for (SurfaceFlow flow : store.flows) if (flow.key.equals(key)) flow.key = moved;
        store.touch(moved);
        return moved;
    }

    private SnowSupport() {
    }
}
