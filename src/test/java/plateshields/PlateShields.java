/*
 * Registers one item, plateshields:plate_shield, a shield with 336 durability, through a deferred
 * register that the mod's constructor attaches to the mod event bus.
 */
package plateshields;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ShieldItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Another mod's shield, drawn from a baked model, as modded shields often are. */
@Mod("plateshields")
public final class PlateShields {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "plateshields");
    public static final DeferredHolder<Item, ShieldItem> PLATE = ITEMS.register("plate_shield",
            () -> new ShieldItem(new Item.Properties().durability(336)));

    public PlateShields(IEventBus bus) {
        // Until this attachment and the item registry event, PLATE is unbound and PLATE.get()
        // throws, so it may only be read after registration.
        ITEMS.register(bus);
    }
}
