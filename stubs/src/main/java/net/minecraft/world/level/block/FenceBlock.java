// Stand-in for Minecraft's FenceBlock: a post with arms toward connected sides, 1.5 blocks tall to collide with, not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Has only the four side properties; the game's fence also carries a waterlogged property, which
 * this stub lacks.
 */
public class FenceBlock extends Block {
    public FenceBlock() {
        super(BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.NORTH, false)
                .setValue(BlockStateProperties.EAST, false).setValue(BlockStateProperties.SOUTH, false)
                .setValue(BlockStateProperties.WEST, false));
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return postWithArms(state, 1.0);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return postWithArms(state, 1.5);
    }

    private static VoxelShape postWithArms(BlockState state, double top) {
        VoxelShape shape = Shapes.box(0.375, 0, 0.375, 0.625, top, 0.625);
        if (state.getValue(BlockStateProperties.NORTH)) shape = Shapes.or(shape, Shapes.box(0.4375, 0, 0, 0.5625, top, 0.375));
        if (state.getValue(BlockStateProperties.SOUTH)) shape = Shapes.or(shape, Shapes.box(0.4375, 0, 0.625, 0.5625, top, 1));
        if (state.getValue(BlockStateProperties.WEST)) shape = Shapes.or(shape, Shapes.box(0, 0, 0.4375, 0.375, top, 0.5625));
        if (state.getValue(BlockStateProperties.EAST)) shape = Shapes.or(shape, Shapes.box(0.625, 0, 0.4375, 1, top, 0.5625));
        return shape;
    }
}
