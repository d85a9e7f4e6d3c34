// Stand-in for the Epic Knights armour mod: its one shield item and that item's renderer, not the real mod.
package com.magistuarmory;

import com.magistuarmory.client.render.tileentity.HeraldryItemStackRenderer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ShieldItem;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

public final class EpicKnights {
    public static Item shield;

    private EpicKnights() {
    }

    /** For the host's loader when "magistuarmory" is present: registers magistuarmory:heater_shield. */
    public static void register() {
        shield = BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("magistuarmory", "heater_shield"),
                new ShieldItem(new Item.Properties().durability(336)));
    }

    /** The shield's item model is built-in: its client extension draws it with the heraldry renderer. */
    public static void registerRenderer(RegisterClientExtensionsEvent event) {
        HeraldryItemStackRenderer renderer = new HeraldryItemStackRenderer();
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        }, shield);
    }
}
