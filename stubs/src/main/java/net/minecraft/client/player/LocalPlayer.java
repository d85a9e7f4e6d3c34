// Stand-in for Minecraft's LocalPlayer: the client's own player, with the game mode and rights the server gave it.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    private final int permissionLevel;
    private final GameType gameMode;
    /** What the client showed this player: chat lines and action bar messages. */
    public final List<Component> shown = new ArrayList<>();

    public LocalPlayer(ClientLevel level, String name, GameType gameMode, int permissionLevel) {
        super(level, name);
        this.gameMode = gameMode;
        this.permissionLevel = permissionLevel;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        // In this stub the message is only recorded and actionBar is ignored; Minecraft shows it
        // in chat or on the action bar.
        shown.add(message);
    }
}
