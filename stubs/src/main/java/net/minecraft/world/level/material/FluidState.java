// Stand-in for Minecraft's FluidState: the members the mod calls, not the real class.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A fluid with an amount of 0 (empty) to 8 (source); its surface stands at amount/9 of the block, or full under the same fluid. */
public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean source;

    FluidState(Fluid fluid, int amount, boolean source) {
        this.fluid = fluid;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType() {
        return fluid;
    }

    /**
     * Empty is decided by amount here. In the game, only states of the empty fluid are empty.
     */
    public boolean isEmpty() {
        return amount == 0;
    }

    public boolean isSource() {
        return source;
    }

    public boolean is(TagKey<Fluid> tag) {
        return !isEmpty() && fluid.is(tag);
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    public float getOwnHeight() {
        return amount / 9.0F;
    }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return !isEmpty() && level.getFluidState(pos.above()).getType() == fluid ? 1.0F : getOwnHeight();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return isEmpty() ? Shapes.empty() : Shapes.box(0, 0, 0, 1, getHeight(level, pos), 1);
    }

    /** Downhill push: toward horizontal neighbours of the same fluid with less of it, or empty ones. */
    public Vec3 getFlow(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return Vec3.ZERO;
        double x = 0, z = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            FluidState other = level.getFluidState(pos.relative(d));
            if (other.getType() != fluid && !other.isEmpty()) continue;
            boolean open = other.isEmpty() && level.getBlockState(pos.relative(d)).getCollisionShape(level, pos.relative(d)).isEmpty();
            float drop = getOwnHeight() - (other.getType() == fluid ? other.getOwnHeight() : open ? 0 : getOwnHeight());
            x += d.getStepX() * drop;
            z += d.getStepZ() * drop;
        }
        // The y part is always 0. The game's flow also points down for falling fluid beside solid
        // faces.
        return new Vec3(x, 0, z).normalize();
    }

    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() {
        // Gives the block's default state whatever the amount. The game's legacy block carries a
        // level taken from the amount.
        return fluid instanceof FlowingFluid f ? f.createLegacyBlock() : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    @Override
    public String toString() {
        return "FluidState{" + net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(fluid) + ", " + amount + "}";
    }
}
