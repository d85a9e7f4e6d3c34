// Stand-in for Epic Fight's EpicFightDamageSource: the members the mod calls, not the real class.
package yesman.epicfight.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import yesman.epicfight.api.animation.AnimationManager;

/** A hit dealt by an attack animation, with the item it was dealt with. */
public class EpicFightDamageSource extends DamageSource {
    private final ItemStack usedItem;
    private final AnimationManager.AnimationAccessor<?> animation;

    public EpicFightDamageSource(Holder<DamageType> type, Entity attacker, ItemStack usedItem,
                                 AnimationManager.AnimationAccessor<?> animation) {
        super(type, attacker, attacker);
        this.usedItem = usedItem;
        this.animation = animation;
    }

    public ItemStack getUsedItem() {
        return usedItem;
    }

    /** The animation that dealt it, or null. */
    public AnimationManager.AnimationAccessor<?> getAnimation() {
        return animation;
    }
}
