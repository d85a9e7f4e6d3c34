// Stand-in for Minecraft's ItemInHandRenderer: the first-person hands' tick, not the real class.
package net.minecraft.client.renderer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.ClientHooks;

public class ItemInHandRenderer {
    /** The stack each hand shows. */
    public ItemStack mainHandItem = ItemStack.EMPTY;
    public ItemStack offHandItem = ItemStack.EMPTY;
    /** How far each hand is raised: 1 fully, 0 lowered out of view. */
    public float mainHandHeight;
    public float offHandHeight;

    /**
     * Each hand asks ClientHooks whether the change from the stack it shows to the one it holds
     * re-equips (the main hand with the selected hotbar slot, the off hand with -1), and drops out
     * of view when it does; then it shows the held stack and rises by up to 0.4.
     */
    public void tick(LocalPlayer player) {
        ItemStack main = player.getMainHandItem(), off = player.getOffhandItem();
        // The height drops to 0 at once here; Minecraft lowers the hand by at most 0.4 a tick and
        // swaps the shown stack once it is below 0.1.
        if (ClientHooks.shouldCauseReequipAnimation(mainHandItem, main, player.getInventory().selected)) mainHandHeight = 0;
        if (ClientHooks.shouldCauseReequipAnimation(offHandItem, off, -1)) offHandHeight = 0;
        mainHandItem = main;
        offHandItem = off;
        mainHandHeight = Math.min(1, mainHandHeight + 0.4F);
        offHandHeight = Math.min(1, offHandHeight + 0.4F);
    }
}
