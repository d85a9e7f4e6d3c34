// Stand-in for Minecraft's BlockGetter: the members the mod calls, not the real interface.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    /** The nearest block or fluid the context's shapes put on the ray, or a miss at its end. */
    default BlockHitResult clip(ClipContext context) {
        return traverseBlocks(context.getFrom(), context.getTo(), context, (ray, pos) -> {
            BlockHitResult solid = ray.getBlockShape(getBlockState(pos), this, pos).clip(ray.getFrom(), ray.getTo(), pos);
            BlockHitResult liquid = ray.getFluidShape(getFluidState(pos), this, pos).clip(ray.getFrom(), ray.getTo(), pos);
            if (solid == null) return liquid;
            if (liquid == null) return solid;
            return ray.getFrom().distanceToSqr(solid.getLocation()) <= ray.getFrom().distanceToSqr(liquid.getLocation()) ? solid : liquid;
        }, ray -> {
            Vec3 d = ray.getFrom().subtract(ray.getTo());
            return BlockHitResult.miss(ray.getTo(), Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(ray.getTo()));
        });
    }

    /**
     * Visits the blocks the segment passes through, in order, until the visitor returns non-null;
     * otherwise returns the miss result.
     */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> visit, Function<C, T> miss) {
        if (from.equals(to)) return miss.apply(context);
        // Uses the points as given, while Minecraft first lengthens the segment by a tenth of a
        // millionth at each end.
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        T first = visit.apply(context, new BlockPos(x, y, z));
        if (first != null) return first;
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double stepX = sx == 0 ? Double.MAX_VALUE : sx / dx, stepY = sy == 0 ? Double.MAX_VALUE : sy / dy,
                stepZ = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = stepX * (sx > 0 ? 1 - (from.x - Math.floor(from.x)) : from.x - Math.floor(from.x));
        double ty = stepY * (sy > 0 ? 1 - (from.y - Math.floor(from.y)) : from.y - Math.floor(from.y));
        double tz = stepZ * (sz > 0 ? 1 - (from.z - Math.floor(from.z)) : from.z - Math.floor(from.z));
        while (tx <= 1 || ty <= 1 || tz <= 1) {
            if (tx < ty && tx < tz) {
                x += sx;
                tx += stepX;
            } else if (ty < tz) {
                y += sy;
                ty += stepY;
            } else {
                z += sz;
                tz += stepZ;
            }
            T hit = visit.apply(context, new BlockPos(x, y, z));
            if (hit != null) return hit;
        }
        return miss.apply(context);
    }
}
