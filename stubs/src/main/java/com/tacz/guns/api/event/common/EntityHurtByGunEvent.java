// Stand-in for TaCZ's EntityHurtByGunEvent: a bullet hurting an entity, not the real class.
package com.tacz.guns.api.event.common;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class EntityHurtByGunEvent extends Event {
    private final Entity bullet;
    private final Entity hurtEntity;
    private final Entity attacker;
    private final ResourceLocation gunId;
    private final float baseAmount;
    private final boolean headShot;
    private final Map<GunDamageSourcePart, DamageSource> sources = new EnumMap<>(GunDamageSourcePart.class);

    protected EntityHurtByGunEvent(Entity bullet, Entity hurtEntity, Entity attacker, ResourceLocation gunId,
            float baseAmount, boolean headShot) {
        this.bullet = bullet;
        this.hurtEntity = hurtEntity;
        this.attacker = attacker;
        this.gunId = gunId;
        this.baseAmount = baseAmount;
        this.headShot = headShot;
        for (GunDamageSourcePart part : GunDamageSourcePart.values())
            sources.put(part, new DamageSource(DamageTypes.holder(part.type), bullet, attacker));
    }

    public Entity getBullet() {
        return bullet;
    }

    public Entity getHurtEntity() {
        return hurtEntity;
    }

    public Entity getAttacker() {
        return attacker;
    }

    public ResourceLocation getGunId() {
        return gunId;
    }

    public float getBaseAmount() {
        return baseAmount;
    }

    public boolean isHeadShot() {
        return headShot;
    }

    /** The one source this event deals the given part of the damage with. */
    public DamageSource getDamageSource(GunDamageSourcePart part) {
        return sources.get(part);
    }

    /** Posted before the bullet hurts the entity; cancelled, it does not. */
    public static class Pre extends EntityHurtByGunEvent implements ICancellableEvent {
        public Pre(Entity bullet, Entity hurtEntity, Entity attacker, ResourceLocation gunId, float baseAmount, boolean headShot) {
            super(bullet, hurtEntity, attacker, gunId, baseAmount, headShot);
        }
    }

    /** The part of a bullet's damage that armour stops, and the part that goes through it. */
    public enum GunDamageSourcePart {
        NON_ARMOR_PIERCING("bullet"), ARMOR_PIERCING("bullet_ignore_armor");

        private final ResourceKey<DamageType> type;

        GunDamageSourcePart(String path) {
            type = DamageTypes.register(ResourceLocation.fromNamespaceAndPath("tacz", path), "tacz." + path);
        }
    }
}
