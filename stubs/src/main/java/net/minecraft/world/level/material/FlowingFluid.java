// Stand-in for Minecraft's FlowingFluid: a fluid with a source state and flowing levels 1..7, not the real class.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {
    private final FluidState source = new FluidState(this, 8, true);
    private final FluidState[] flowing = new FluidState[8];
    private Block block;

    public FlowingFluid() {
        for (int level = 1; level < 8; level++) flowing[level] = new FluidState(this, level, false);
    }

    public FluidState getSource() {
        return source;
    }

    public void setBlock(Block block) {
        this.block = block;
    }

    public BlockState createLegacyBlock() {
        return block.defaultBlockState();
    }
}
