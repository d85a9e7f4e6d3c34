// Stand-in for Sable Player Ragdoll's RagdollAPI: the members the mod calls, not the real class.
package dev.leo.sableplayerragdoll.api;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Which entities are ragdolled now. */
public final class RagdollAPI {
    private static final Set<LivingEntity> RAGDOLLED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private RagdollAPI() {
    }

    public static boolean isRagdolled(ServerPlayer player) {
        return RAGDOLLED.contains(player);
    }

    /** Mobs only: a player is asked with isRagdolled. */
    public static boolean isMobRagdolled(LivingEntity entity) {
        return !(entity instanceof Player) && RAGDOLLED.contains(entity);
    }

    public static void setRagdolled(LivingEntity entity, boolean ragdolled) {
        if (ragdolled) RAGDOLLED.add(entity);
        else RAGDOLLED.remove(entity);
    }
}
