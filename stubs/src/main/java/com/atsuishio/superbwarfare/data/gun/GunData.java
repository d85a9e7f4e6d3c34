// Stand-in for Superb Warfare's GunData: what a gun item fires, from a small gun table; not the real class.
package com.atsuishio.superbwarfare.data.gun;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Damage is per projectile, velocity in blocks a tick, spread a standard deviation per axis. */
public record GunData(int projectileAmount, float damage, float velocity, float spread) {
    private static final Map<Item, GunData> GUNS = new IdentityHashMap<>();

    static {
        register(ResourceLocation.fromNamespaceAndPath("superbwarfare", "rifle"), new GunData(1, 10, 6, 0));
        register(ResourceLocation.fromNamespaceAndPath("superbwarfare", "shotgun"), new GunData(8, 3, 4, 0.08F));
        register(ResourceLocation.fromNamespaceAndPath("superbwarfare", "launcher"), new GunData(1, 12, 3, 0));
    }

    /** Registers a gun item with what it fires, as the mod's item registration would. */
    public static Item register(ResourceLocation id, GunData data) {
        Item item = BuiltInRegistries.ITEM.register(id, new Item(new Item.Properties().stacksTo(1)));
        GUNS.put(item, data);
        return item;
    }

    /** The gun item under an id, once the table is filled. */
    public static Item item(ResourceLocation id) {
        return BuiltInRegistries.ITEM.get(id);
    }

    /** The data of a gun stack; null when the stack is no gun. */
    public static GunData from(ItemStack stack) {
        return GUNS.get(stack.getItem());
    }

    public boolean isShotgun() {
        return projectileAmount > 1;
    }
}
