// Stand-in for Minecraft's CreativeModeTabs: the vanilla tab keys the mod names.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace("tools_and_utilities"));

    private CreativeModeTabs() {
    }

    /** Registers vanilla's tab, as the game does before mods fill tabs. */
    public static void bootstrap() {
        // This stub registers only this tab, once, unlike Minecraft's bootstrap, which registers
        // every vanilla tab.
        if (!net.minecraft.core.registries.BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(TOOLS_AND_UTILITIES.location()))
            net.minecraft.core.registries.BuiltInRegistries.CREATIVE_MODE_TAB.register(TOOLS_AND_UTILITIES.location(),
                    CreativeModeTab.builder().title(net.minecraft.network.chat.Component.literal("Tools & Utilities")).build());
    }
}
