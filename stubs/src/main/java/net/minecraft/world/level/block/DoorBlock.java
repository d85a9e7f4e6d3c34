// Stand-in for Minecraft's DoorBlock: one block that opens and closes when used, with a BLOCK_OPEN/BLOCK_CLOSE game event; not the real two-block door.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DoorBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public DoorBlock() {
        super(FACING, OPEN);
        registerDefaultState(defaultBlockState().setValue(OPEN, false));
    }

    /** A 3-pixel slab on the side it faces when shut, turned a quarter when open. */
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Open doors always turn clockwise here, while Minecraft's door turns toward its hinge,
        // which this class lacks.
        Direction side = state.getValue(OPEN) ? state.getValue(FACING).getClockWise() : state.getValue(FACING);
        double t = 3 / 16.0;
        return switch (side) {
            case NORTH -> Shapes.box(0, 0, 1 - t, 1, 1, 1);
            case SOUTH -> Shapes.box(0, 0, 0, 1, 1, t);
            case WEST -> Shapes.box(1 - t, 0, 0, 1, 1, 1);
            default -> Shapes.box(0, 0, 0, t, 1, 1);
        };
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        boolean open = !state.getValue(OPEN);
        // Plays no sound, unlike Minecraft's door.
        level.setBlock(pos, state.setValue(OPEN, open), 10);
        level.gameEvent(player, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
