// Stand-in for NeoForge's RegisterClientExtensionsEvent: binds client extensions to items.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private final Map<Item, IClientItemExtensions> items;

    public RegisterClientExtensionsEvent(Map<Item, IClientItemExtensions> items) {
        this.items = items;
    }

    public void registerItem(IClientItemExtensions extensions, Item... forItems) {
        // A second registration for the same item replaces the first here; NeoForge throws on a
        // duplicate instead.
        for (Item item : forItems) items.put(item, extensions);
    }
}
