// Stand-in for NeoForge's ClientHooks: the client hooks the mod reaches, not the real class.
package net.neoforged.neoforge.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;

public final class ClientHooks {
    /** The held slot seen last, so a change of slot shows. */
    private static int slotMainHand;

    private ClientHooks() {
    }

    /** The texture of an armour layer, for the inner (leggings) or outer model. */
    public static ResourceLocation getArmorTexture(Entity entity, ItemStack armor, ArmorMaterial.Layer layer, boolean inner, EquipmentSlot slot) {
        // Always gives the layer's own texture here, while NeoForge first asks the armour item and
        // uses the layer's texture only when the item gives null.
        return layer.texture(inner);
    }

    /**
     * Whether the held item's change from one stack to another replays the equip animation:
     * always when one side is empty and the other not, never when both are, else the item decides,
     * told whether the held slot changed (slot -1: not a main-hand slot check).
     */
    public static boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, int slot) {
        if (from.isEmpty() && to.isEmpty()) return false;
        if (from.isEmpty() || to.isEmpty()) return true;
        boolean slotChanged = false;
        if (slot != -1) {
            slotChanged = slot != slotMainHand;
            slotMainHand = slot;
        }
        return from.getItem().shouldCauseReequipAnimation(from, to, slotChanged);
    }
}
