// Stand-in for Minecraft's Player: the members the mod calls, not the real class.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory();

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public String getScoreboardName() {
        return name;
    }

    public abstract boolean isCreative();

    /**
     * Attacks an entity with the main hand: NeoForge's AttackEntityEvent may stop it; on the
     * server the target takes 1 damage, or a sword's 6 or an axe's 9.
     */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled() || level().isClientSide) return;
        ItemStack weapon = getMainHandItem();
        // These are fixed numbers and only living targets are hurt, unlike Minecraft, which reads
        // the attack-damage attribute, scales it by the attack cooldown and can hurt any entity.
        float damage = weapon.is(ItemTags.AXES) ? 9 : weapon.is(ItemTags.SWORDS) ? 6 : 1;
        if (target instanceof LivingEntity living)
            living.hurt(new DamageSource(DamageTypes.holder(DamageTypes.PLAYER_ATTACK), this, this), damage);
    }

    /** True when the player's operator level reaches the one asked for. */
    public abstract boolean hasPermissions(int level);

    /** Shows a message in chat, or above the hotbar when actionBar is true. */
    public abstract void displayClientMessage(Component message, boolean actionBar);

    @Override
    public float getEyeHeight() {
        return isShiftKeyDown() ? 1.27F : 1.62F;
    }
}
