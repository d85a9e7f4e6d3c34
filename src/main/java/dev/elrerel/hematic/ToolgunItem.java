/*
 * Holds the paint gun as an item that stacks to one. Its right-click does nothing on the server
 * and runs the Hematic.openToolMenu hook on the client only, and both sides return consume.
 */
package dev.elrerel.hematic;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The paint gun. Firing, the HUD and the cancelled attacks live in ToolgunClient, ToolgunNetwork
 * and BloodEvents; the item itself only opens the mode wheel.
 */
public final class ToolgunItem extends Item {
    public ToolgunItem() {
        super(new Properties().stacksTo(1));
    }

    /**
     * Right-click opens the mode wheel on the client. Consume rather than success, so the arm does
     * not swing.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The hook is a static field that can be reassigned, so whatever Runnable it holds when
        // the click happens is what runs; the server side skips it.
        if (level.isClientSide) Hematic.openToolMenu.run();
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }
}
