// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's end of a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import standin.Loopback;
import standin.Network;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Loopback loopback;

    public ServerGamePacketListenerImpl(ServerPlayer player, Loopback loopback) {
        this.player = player;
        this.loopback = loopback;
    }

    public void send(CustomPacketPayload payload) {
        // Encodes the payload straight into the in-process loopback rather than sending it over a
        // network connection.
        loopback.sendToClient(Network.encode(payload, true));
    }

    public void sendSystemMessage(Component message, boolean actionBar) {
        loopback.messages.add(new Loopback.Message(message, actionBar));
    }

    /** Handles the payloads the client sent since the last tick. */
    public void tick() {
        IPayloadContext context = new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }
        };
        for (Network.Packet p; (p = loopback.toServer.poll()) != null; ) Network.handle(p, context);
    }
}
