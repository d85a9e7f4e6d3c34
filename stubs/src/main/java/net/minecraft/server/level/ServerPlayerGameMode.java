// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode and its block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameType;
    }

    public void changeGameModeForPlayer(GameType type) {
        gameType = type;
    }

    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    /** A left click on a block: NeoForge's LeftClickBlock may stop it; a creative player breaks the block at once. */
    public void handleBlockBreakAction(BlockPos pos, Direction face) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face)).isCanceled()) return;
        // Only a creative player breaks a block here; Minecraft also lets survival players break
        // blocks, with progress tracked over later ticks.
        if (isCreative()) destroyBlock(pos);
    }

    /** A right click in the air: the held item's use, whose result replaces the held stack. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
        if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    /**
     * A right click on a block: NeoForge's RightClickBlock decides whether the block and the
     * item get it; the block's use comes first unless sneaking with an item or denied, then the
     * item's useOn.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit));
        if (event.isCanceled()) return InteractionResult.PASS;
        boolean bypass = player.isShiftKeyDown() && !stack.isEmpty();
        if (event.getUseBlock() != TriState.FALSE && (event.getUseBlock() == TriState.TRUE || !bypass)) {
            BlockState state = level.getBlockState(hit.getBlockPos());
            InteractionResult used = state.getBlock().useWithoutItem(state, level, hit.getBlockPos(), player, hit);
            if (used.consumesAction()) return used;
        }
        if (event.getUseItem() == TriState.FALSE || stack.isEmpty()) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(level, player, hand, hit));
    }

    /** Breaks a block as the player: NeoForge's BreakEvent may stop it; then the block goes and a BLOCK_DESTROY game event follows. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        // The block turns to air without any drops, unlike Minecraft, which drops the block's loot
        // when a survival player breaks it.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.gameEvent(player, GameEvent.BLOCK_DESTROY, pos);
        return true;
    }
}
