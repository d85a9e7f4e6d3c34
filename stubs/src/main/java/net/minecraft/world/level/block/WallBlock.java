// Stand-in for Minecraft's WallBlock: a post and side walls by WallSide, not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Has no waterlogged property, unlike the game's wall.
 */
public class WallBlock extends Block {
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final EnumProperty<WallSide> NORTH_WALL = BlockStateProperties.NORTH_WALL;
    public static final EnumProperty<WallSide> SOUTH_WALL = BlockStateProperties.SOUTH_WALL;
    public static final EnumProperty<WallSide> EAST_WALL = BlockStateProperties.EAST_WALL;
    public static final EnumProperty<WallSide> WEST_WALL = BlockStateProperties.WEST_WALL;

    public WallBlock() {
        super(UP, NORTH_WALL, EAST_WALL, SOUTH_WALL, WEST_WALL);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getValue(UP) ? Shapes.box(0.25, 0, 0.25, 0.75, 1, 0.75) : Shapes.empty();
        shape = side(shape, state.getValue(NORTH_WALL), 0.3125, 0, 0.6875, 0.5);
        shape = side(shape, state.getValue(SOUTH_WALL), 0.3125, 0.5, 0.6875, 1);
        shape = side(shape, state.getValue(WEST_WALL), 0, 0.3125, 0.5, 0.6875);
        return side(shape, state.getValue(EAST_WALL), 0.5, 0.3125, 1, 0.6875);
    }

    private static VoxelShape side(VoxelShape shape, WallSide side, double x0, double z0, double x1, double z1) {
        return side == WallSide.NONE ? shape : Shapes.or(shape, Shapes.box(x0, 0, z0, x1, side == WallSide.TALL ? 1 : 0.875, z1));
    }
}
