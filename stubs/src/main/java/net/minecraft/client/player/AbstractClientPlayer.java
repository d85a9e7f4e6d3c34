// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    /** The default wide skin; the host has no skin server. */
    public PlayerSkin getSkin() {
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), PlayerSkin.Model.WIDE);
    }

    @Override
    public boolean isCreative() {
        // Always false in this stub; Minecraft reads the game mode from the player's entry in the
        // connection's player list.
        return false;
    }

    @Override
    public boolean hasPermissions(int level) {
        return false;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
    }
}
