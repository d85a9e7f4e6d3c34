// Stand-in for Minecraft's ItemColor: an item's tint for a quad's tint index.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    /** The ARGB tint. */
    int getColor(ItemStack stack, int tintIndex);
}
