// Stand-in for NeoForge's PacketDistributor: sends payloads to the players the host's server has.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        if (player.connection == null) return;
        player.connection.send(payload);
        for (CustomPacketPayload p : more) player.connection.send(p);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : level.players())
            if (p != excluded && p.distanceToSqr(new net.minecraft.world.phys.Vec3(x, y, z)) < radius * radius)
                sendToPlayer(p, payload, more);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // A player gets the payload when it tracks the chunk the entity stands in, while NeoForge
        // asks the entity tracker, whose range is the entity type's tracking distance and is often
        // shorter.
        for (ServerPlayer p : level.players())
            if (p == entity || level.isTracking(p, new ChunkPos(entity.blockPosition()))) sendToPlayer(p, payload, more);
    }

    /** From the client: the payload goes to the server over the client's connection. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        var connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        connection.send(payload);
        for (CustomPacketPayload p : more) connection.send(p);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : level.players()) if (level.isTracking(p, chunk)) sendToPlayer(p, payload, more);
    }
}
