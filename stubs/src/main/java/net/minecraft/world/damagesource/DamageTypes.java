// Stand-in for Minecraft's DamageTypes: the damage types the host's world deals.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    /** The host's damage type registry; the real game loads these from data packs. */
    public static final MappedRegistry<DamageType> REGISTRY = new MappedRegistry<>(Registries.DAMAGE_TYPE);
    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player");
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob");
    public static final ResourceKey<DamageType> ARROW = register("arrow", "arrow");
    public static final ResourceKey<DamageType> TRIDENT = register("trident", "trident");
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion", "explosion.player");
    public static final ResourceKey<DamageType> FALL = register("fall", "fall");

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> register(String name, String msgId) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        REGISTRY.register(id, new DamageType(msgId));
        return ResourceKey.create(Registries.DAMAGE_TYPE, id);
    }

    /** Registers a mod's damage type, as its data pack would. */
    public static ResourceKey<DamageType> register(ResourceLocation id, String msgId) {
        REGISTRY.register(id, new DamageType(msgId));
        return ResourceKey.create(Registries.DAMAGE_TYPE, id);
    }

    public static Holder<DamageType> holder(ResourceKey<DamageType> key) {
        // Minecraft's DamageTypes holds only keys: holders come from the level's registry access,
        // not from a static registry.
        return REGISTRY.wrapAsHolder(REGISTRY.get(key.location()));
    }
}
