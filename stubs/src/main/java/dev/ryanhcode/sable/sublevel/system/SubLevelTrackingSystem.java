// Stand-in for Sable's SubLevelTrackingSystem: which players are sent which bodies, not the real class.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/** A player tracks a body while the level tracks the chunk the body's pose stands in for that player. */
public class SubLevelTrackingSystem {
    private final ServerSubLevelContainer container;

    public SubLevelTrackingSystem(ServerSubLevelContainer container) {
        this.container = container;
    }

    /** What a player is sent when it starts tracking a body: its id, plot and pose. */
    public record FullSync(UUID subLevel, long plot, Pose3d pose) implements CustomPacketPayload {
        public static final Type<FullSync> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sable", "full_sync"));

        @Override
        public Type<FullSync> type() {
            return TYPE;
        }
    }

    public void tick() {
        ServerLevel level = container.getLevel();
        for (SubLevel body : container.getAllSubLevels()) {
            if (!(body instanceof ServerSubLevel server)) continue;
            var at = server.logicalPose().position();
            ChunkPos chunk = new ChunkPos(BlockPos.containing(at.x(), at.y(), at.z()));
            Set<UUID> tracking = server.getTrackingPlayers();
            tracking.removeIf(id -> !(level.getPlayerByUUID(id) instanceof ServerPlayer p) || !level.isTracking(p, chunk));
            for (ServerPlayer p : List.copyOf(level.players()))
                if (!tracking.contains(p.getUUID()) && level.isTracking(p, chunk))
                    sendFullSync(p, server, new FullSync(server.getUniqueId(), server.getPlot().getOrigin().toLong(),
                            new Pose3d(server.logicalPose())));
        }
    }

    /**
     * Starts the player tracking the body. The host's client mirrors the bodies its player
     * tracks (standin.Client), so the payload itself is handed to no connection.
     */
    private void sendFullSync(ServerPlayer player, ServerSubLevel subLevel, CustomPacketPayload payload) {
        subLevel.getTrackingPlayers().add(player.getUUID());
    }
}
