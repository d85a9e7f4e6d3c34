// Stand-in for Minecraft's Shapes: the members the mod calls, not the real class.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return create(new AABB(x0, y0, z0, x1, y1, z1));
    }

    /** A box shape; a box with no volume gives the empty shape. */
    public static VoxelShape create(AABB box) {
        return box.getXsize() <= 1.0E-7 || box.getYsize() <= 1.0E-7 || box.getZsize() <= 1.0E-7 ? EMPTY
                : new VoxelShape(List.of(box));
    }

    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        // Only joins the two box lists, while Minecraft merges them into one voxel shape, so
        // overlapping boxes stay separate entries here.
        List<AABB> boxes = new ArrayList<>(a.toAabbs());
        boxes.addAll(b.toAabbs());
        return new VoxelShape(boxes);
    }

    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        // Skips the optimize step that Minecraft's join applies, so the boxes from toAabbs can
        // stay split and overlap where the real shape would merge them.
        return joinUnoptimized(a, b, op);
    }

    /** Combines two shapes; ONLY_FIRST cuts b out of a, OR unites them, AND keeps the overlap. */
    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) {
        return switch (op) {
            case OR -> or(a, b);
            case AND -> {
                List<AABB> out = new ArrayList<>();
                for (AABB x : a.toAabbs())
                    for (AABB y : b.toAabbs())
                        if (x.intersects(y)) out.add(x.intersect(y));
                yield new VoxelShape(out);
            }
            case ONLY_FIRST -> {
                List<AABB> pieces = new ArrayList<>(a.toAabbs());
                for (AABB cut : b.toAabbs()) {
                    List<AABB> next = new ArrayList<>();
                    for (AABB piece : pieces) subtract(piece, cut, next);
                    pieces = next;
                }
                yield new VoxelShape(pieces);
            }
        };
    }

    /** Adds to out the up to six boxes of a that lie outside cut. */
    private static void subtract(AABB a, AABB cut, List<AABB> out) {
        if (!a.intersects(cut)) {
            out.add(a);
            return;
        }
        double x0 = Math.max(a.minX, cut.minX), x1 = Math.min(a.maxX, cut.maxX);
        double y0 = Math.max(a.minY, cut.minY), y1 = Math.min(a.maxY, cut.maxY);
        if (a.minX < x0) out.add(new AABB(a.minX, a.minY, a.minZ, x0, a.maxY, a.maxZ));
        if (x1 < a.maxX) out.add(new AABB(x1, a.minY, a.minZ, a.maxX, a.maxY, a.maxZ));
        if (a.minY < y0) out.add(new AABB(x0, a.minY, a.minZ, x1, y0, a.maxZ));
        if (y1 < a.maxY) out.add(new AABB(x0, y1, a.minZ, x1, a.maxY, a.maxZ));
        if (a.minZ < cut.minZ) out.add(new AABB(x0, y0, a.minZ, x1, y1, cut.minZ));
        if (cut.maxZ < a.maxZ) out.add(new AABB(x0, y0, cut.maxZ, x1, y1, a.maxZ));
    }
}
