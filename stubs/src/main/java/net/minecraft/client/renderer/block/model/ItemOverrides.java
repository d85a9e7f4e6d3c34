// Stand-in for Minecraft's ItemOverrides: picks the model an item stack shows, not the real class.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Without overrides read from a model file (none are baked yet), every stack shows the model itself. */
public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();

    public ItemOverrides() {
    }

    public BakedModel resolve(BakedModel model, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
        return model;
    }
}
