// Stand-in for Minecraft's MultiPlayerGameMode: the client's side of attacking, breaking and using; each action also reaches the host's server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The client acts first (its events fire on the client's player), then the server does the
 * action on its own player, as the game's packets make it; blocks change only on the server,
 * whose blocks the client's level shows.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private ServerPlayer server(LocalPlayer player) {
        for (ServerLevel level : minecraft.getSingleplayerServer().getAllLevels())
            if (level.getPlayerByUUID(player.getUUID()) instanceof ServerPlayer p) return p;
        throw new IllegalStateException("The server has no player " + player.getUUID());
    }

    public void attack(LocalPlayer player, Entity target) {
        // The game skips the attack for a spectator and resets the attack strength ticker
        // afterwards; this stub does neither.
        player.attack(target);
        ServerPlayer sp = server(player);
        Entity serverTarget = sp.serverLevel().getEntity(target.getId());
        if (serverTarget != null) sp.attack(serverTarget);
    }

    public void startDestroyBlock(LocalPlayer player, BlockPos pos, Direction face) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face)).isCanceled()) return;
        server(player).gameMode.handleBlockBreakAction(pos, face);
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit)).isCanceled())
            return InteractionResult.PASS;
        ServerPlayer sp = server(player);
        return sp.gameMode.useItemOn(sp, sp.serverLevel(), sp.getItemInHand(hand), hand, hit);
    }

    /** The held item's use, on the client's player and then on the server's. */
    public InteractionResult useItem(LocalPlayer player, InteractionHand hand) {
        // No RightClickItem event is posted here, though the game's client posts one before using
        // the item and gives up if it is cancelled.
        InteractionResult result = player.getItemInHand(hand).use(player.level(), player, hand).getResult();
        ServerPlayer sp = server(player);
        sp.gameMode.useItem(sp, sp.serverLevel(), sp.getItemInHand(hand), hand);
        return result;
    }

    public void releaseUsingItem(LocalPlayer player) {
        player.releaseUsingItem();
        server(player).releaseUsingItem();
    }

    public void swing(LocalPlayer player, InteractionHand hand) {
        player.swing(hand);
        server(player).swing(hand);
    }
}
