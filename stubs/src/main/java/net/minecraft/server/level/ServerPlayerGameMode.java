// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode and its block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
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

    /** Breaks a block as the player: NeoForge's BreakEvent may stop it; then the block goes and a BLOCK_DESTROY game event follows. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.gameEvent(player, GameEvent.BLOCK_DESTROY, pos);
        return true;
    }
}
