// Stand-in for Minecraft's Inventory: only which hotbar slot is selected; the held stacks stay in the entity's hands.
package net.minecraft.world.entity.player;

public class Inventory {
    /** The selected hotbar slot, 0 to 8. */
    public int selected;
}
