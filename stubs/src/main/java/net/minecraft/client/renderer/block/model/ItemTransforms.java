// Stand-in for Minecraft's ItemTransforms: an item model's display transform per display context, not the real class.
package net.minecraft.client.renderer.block.model;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.item.ItemDisplayContext;

public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms(Map.of());
    private final Map<ItemDisplayContext, ItemTransform> transforms = new EnumMap<>(ItemDisplayContext.class);

    public ItemTransforms(Map<ItemDisplayContext, ItemTransform> transforms) {
        this.transforms.putAll(transforms);
    }

    /** The context's transform, or none when the model gives it none. */
    public ItemTransform getTransform(ItemDisplayContext context) {
        return transforms.getOrDefault(context, ItemTransform.NO_TRANSFORM);
    }
}
