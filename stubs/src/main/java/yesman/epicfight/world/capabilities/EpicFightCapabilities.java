// Stand-in for Epic Fight's EpicFightCapabilities: the members the mod calls, not the real class.
package yesman.epicfight.world.capabilities;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class EpicFightCapabilities {
    private static final Map<Entity, EntityPatch<?>> PATCHES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The entity's patch if it is of the type, else null. Every living entity has one, made the
     * first time it is asked for.
     */
    public static <P extends EntityPatch<?>> P getEntityPatch(Entity entity, Class<P> type) {
        EntityPatch<?> patch = entity instanceof LivingEntity living
                ? PATCHES.computeIfAbsent(entity, e -> new LivingEntityPatch<>(living)) : null;
        return type.isInstance(patch) ? type.cast(patch) : null;
    }

    private EpicFightCapabilities() {
    }
}
