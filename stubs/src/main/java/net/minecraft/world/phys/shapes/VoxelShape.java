// Stand-in for Minecraft's VoxelShape: a union of boxes in block units, not the real class.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        // The shape's own list, unmodifiable because the constructor copies it with List.copyOf;
        // the game's toAabbs builds a new mutable list on each call.
        return boxes;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.getFirst();
        for (AABB box : boxes) b = b.minmax(box);
        return b;
    }

    public double min(Direction.Axis axis) {
        return isEmpty() ? Double.POSITIVE_INFINITY : axis.choose(bounds().minX, bounds().minY, bounds().minZ);
    }

    public double max(Direction.Axis axis) {
        return isEmpty() ? Double.NEGATIVE_INFINITY : axis.choose(bounds().maxX, bounds().maxY, bounds().maxZ);
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    /**
     * The first point where the segment from → to enters this shape placed at pos, with the face it
     * enters by; inside=true when from is already inside. Null when it misses.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty()) return null;
        Vec3 d = to.subtract(from);
        if (d.lengthSqr() < 1.0E-7) return null;
        Vec3 local = from.subtract(Vec3.atLowerCornerOf(pos));
        // The inside test checks from itself and reports it as the hit location; the game tests
        // and reports a point moved 0.001 of the segment past from.
        for (AABB b : boxes)
            if (b.contains(local)) return new BlockHitResult(from, Direction.getNearest(-d.x, -d.y, -d.z), pos, true);
        double best = Double.MAX_VALUE;
        Direction face = null;
        for (AABB b : boxes) {
            AABB box = b.move(pos);
            double t = box.clip(from, to).map(p -> from.distanceToSqr(p)).orElse(Double.MAX_VALUE);
            if (t < best) {
                best = t;
                Vec3 p = from.add(d.normalize().scale(Math.sqrt(t)));
                face = faceOf(box, p, d);
            }
        }
        if (face == null) return null;
        Vec3 hit = from.add(d.normalize().scale(Math.sqrt(best)));
        return new BlockHitResult(hit, face, pos, false);
    }

    /** The box face a point on the surface lies on, entered against the ray direction. */
    private static Direction faceOf(AABB box, Vec3 p, Vec3 d) {
        double[] gaps = {
            Math.abs(p.x - box.minX), Math.abs(p.x - box.maxX), Math.abs(p.y - box.minY),
            Math.abs(p.y - box.maxY), Math.abs(p.z - box.minZ), Math.abs(p.z - box.maxZ)};
        Direction[] faces = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
        Direction best = null;
        double bestGap = Double.MAX_VALUE;
        for (int i = 0; i < 6; i++) {
            Direction f = faces[i];
            boolean facing = f.getStepX() * d.x + f.getStepY() * d.y + f.getStepZ() * d.z < 0;
            if (facing && gaps[i] < bestGap) {
                bestGap = gaps[i];
                best = f;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
