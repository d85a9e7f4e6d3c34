// Stand-in for Minecraft's LivingEntity: health, damage, hands and item use, not the real class.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private int arrowCount;
    private int removeArrowTime;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public int deathTime;
    public int hurtTime;
    /** Set while the arm swings, for about six ticks after swing(). */
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    public float getMaxHealth() {
        // Always 20 here; Minecraft reads the MAX_HEALTH attribute, which differs by type (100 for
        // an iron golem).
        return 20.0F;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public boolean isBaby() {
        return false;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    /**
     * Takes damage on the server: a shield raised toward the source blocks it all; the rest comes
     * off the health, NeoForge's LivingDamageEvent.Post is posted, and the entity dies at zero.
     */
    public boolean hurt(DamageSource source, float amount) {
        // Every call lands here, with no invulnerability ticks, armour or knockback, all of which
        // Minecraft's hurt applies.
        if (level().isClientSide || isDeadOrDying()) return false;
        if (isBlocking() && source.getSourcePosition() != null && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_SHIELD)) {
            Vec3 toSource = source.getSourcePosition().subtract(position()).normalize();
            if (toSource.dot(getLookAngle().multiply(1, 0, 1).normalize()) > 0) amount = 0;
        }
        setHealth(health - amount);
        hurtTime = 10;
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, amount));
        return amount > 0;
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(EquipmentSlot.of(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(EquipmentSlot.of(hand), stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public HumanoidArm getMainArm() {
        // Always right here; Minecraft mobs may be left-handed, and players take it from their
        // options.
        return HumanoidArm.RIGHT;
    }

    public int getArrowCount() {
        return arrowCount;
    }

    public void setArrowCount(int count) {
        arrowCount = Math.max(0, count);
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = stack.getUseDuration(this);
    }

    /** Lets go of the use button: the item's releaseUsing runs with the ticks left. */
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public boolean isBlocking() {
        return isUsingItem() && useItem.getUseAnimation() == UseAnim.BLOCK && getTicksUsingItem() >= 5;
    }

    /** A tick of a living thing: item use, stuck arrows working loose, dying. */
    @Override
    public void tick() {
        yBodyRotO = yBodyRot;
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        if (isUsingItem()) {
            if (getItemInHand(usedHand) != useItem) stopUsingItem();
            else {
                useItem.onUseTick(level(), this, useItemRemaining);
                // Finishes on either side and for every item; Minecraft finishes only on the
                // server and not for items used on release.
                if (--useItemRemaining <= 0 && isUsingItem()) {
                    useItem.finishUsingItem(level(), this);
                    stopUsingItem();
                }
            }
        }
        if (arrowCount > 0 && !level().isClientSide) {
            if (removeArrowTime <= 0) removeArrowTime = 20 * (30 - arrowCount);
            if (--removeArrowTime <= 0) setArrowCount(arrowCount - 1);
        }
        if (isDeadOrDying() && ++deathTime >= 20 && !(this instanceof net.minecraft.world.entity.player.Player)) discard();
    }
}
