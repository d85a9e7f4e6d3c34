// Stand-in for Epic Fight's EntityPatch: the members the mod calls, not the real class.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.Entity;

/** What the mod attaches to an entity. */
public abstract class EntityPatch<T extends Entity> {
    protected final T original;

    protected EntityPatch(T original) {
        this.original = original;
    }
}
