/*
 * Registers the mod's two items and its creative tab through deferred registers, and from the
 * constructor wires them, network registration, gun compatibility and the two config specs into
 * mod loading. The item and tab holders are created as static fields but are only filled once
 * ITEMS and TABS are attached to the mod event bus, so get() on them is valid only after
 * registration has run. Both items are shown in the mod's own tab and are also added to the
 * vanilla tools tab by a listener.
 */
package dev.elrerel.hematic;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The NeoForge entrypoint owns the item and tab registers, creative content and configs.*/
@Mod(Hematic.ID)
public final class Hematic {
    public static final String ID = "hematic";
    /**
     * SnowSupport.isSnow treats any block in this tag as snow.
     */
    public static final TagKey<Block> SNOW = TagKey.create(Registries.BLOCK, id("porous_snow"));
    public static final TagKey<EntityType<?>> BLOODLESS = TagKey.create(Registries.ENTITY_TYPE, id("bloodless"));
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, ID);
    /**
     * Registered under the path paint_gun, so the registry name is hematic:paint_gun, not toolgun.
     */
    public static final DeferredHolder<Item, ToolgunItem> TOOLGUN =
            ITEMS.register("paint_gun", ToolgunItem::new);
    public static final DeferredHolder<Item, BrushItem> BRUSH =
            ITEMS.register("brush", BrushItem::new);
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CREATIVE_TAB =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.literal("Hematic"))
                    .icon(() -> TOOLGUN.get().getDefaultInstance())
                    .withTabsBefore(CreativeModeTabs.TOOLS_AND_UTILITIES)
                    .displayItems((parameters, output) -> {
                        output.accept(TOOLGUN.get().getDefaultInstance(),
                                CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
                        output.accept(BRUSH.get().getDefaultInstance(),
                                CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
                    })
                    .build());
    /**
     * A public, reassignable hook that does nothing until some other code assigns it.
     */
    public static Runnable openToolMenu = () -> {
    };

    public Hematic(IEventBus bus, ModContainer container) {
        // Listener registration order here matches the order of these calls; ITEMS must be
        // registered before TABS content asks for the items.
        bus.addListener(BloodNetwork::register);
        GunCompatibility.register();
        ITEMS.register(bus);
        TABS.register(bus);
        bus.addListener(ToolgunNetwork::register);
        // Adds both items to the vanilla Tools and Utilities tab as well; events for every other
        // tab are ignored.
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)) {
                event.accept(TOOLGUN.get().getDefaultInstance(),
                        CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
                event.accept(BRUSH.get().getDefaultInstance(),
                        CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            }
        });
        // COMMON and CLIENT specs are registered under matching config types, so each lands in its
        // own file.
        container.registerConfig(ModConfig.Type.COMMON, HematicConfig.COMMON);
        container.registerConfig(ModConfig.Type.CLIENT, HematicConfig.CLIENT);
    }

    /**
     * For example, id("brush") gives hematic:brush.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(ID, path);
    }
}
