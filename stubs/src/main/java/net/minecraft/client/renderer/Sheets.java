// Stand-in for Minecraft's Sheets: the block atlas render type.
package net.minecraft.client.renderer;

import net.minecraft.world.inventory.InventoryMenu;

public final class Sheets {
    private Sheets() {
    }

    public static RenderType cutoutBlockSheet() {
        return RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS);
    }
}
