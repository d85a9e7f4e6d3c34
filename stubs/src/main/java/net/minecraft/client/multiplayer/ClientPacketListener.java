// Stand-in for Minecraft's ClientPacketListener: the client's end of the connection to the host's server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import standin.Loopback;
import standin.Network;

public class ClientPacketListener {
    private final Loopback loopback;

    public ClientPacketListener(Loopback loopback) {
        this.loopback = loopback;
    }

    public void send(CustomPacketPayload payload) {
        loopback.sendToServer(Network.encode(payload, false));
    }

    /** Handles the payloads the server sent since the last client tick, in order. */
    public void tick() {
        IPayloadContext context = new IPayloadContext() {
            @Override
            public Player player() {
                return Minecraft.getInstance().player;
            }
        };
        for (Network.Packet p; (p = loopback.toClient.poll()) != null; ) Network.handle(p, context);
    }
}
