// Stand-in for Minecraft's Items: the vanilla items the host's scenes hold.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    /**
     * Swords and axes are plain Items with only a durability here. In Minecraft they are SwordItem
     * and AxeItem, with a tier and attack damage.
     */
    public static final Item WOODEN_SWORD = register("wooden_sword", new Item(new Item.Properties().durability(59)));
    public static final Item STONE_SWORD = register("stone_sword", new Item(new Item.Properties().durability(131)));
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().durability(250)));
    public static final Item GOLDEN_SWORD = register("golden_sword", new Item(new Item.Properties().durability(32)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().durability(1561)));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new Item(new Item.Properties().durability(2031)));
    public static final Item WOODEN_AXE = register("wooden_axe", new Item(new Item.Properties().durability(59)));
    public static final Item STONE_AXE = register("stone_axe", new Item(new Item.Properties().durability(131)));
    public static final Item IRON_AXE = register("iron_axe", new Item(new Item.Properties().durability(250)));
    public static final Item GOLDEN_AXE = register("golden_axe", new Item(new Item.Properties().durability(32)));
    public static final Item DIAMOND_AXE = register("diamond_axe", new Item(new Item.Properties().durability(1561)));
    public static final Item NETHERITE_AXE = register("netherite_axe", new Item(new Item.Properties().durability(2031)));
    public static final Item SHIELD = register("shield", new ShieldItem(new Item.Properties().durability(336)));

    private Items() {
    }

    private static <T extends Item> T register(String name, T item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
    }
}
