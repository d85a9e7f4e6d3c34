/*
 * Checks through the client's in-hand renderer that a held sword which only gains blood keeps the
 * main hand at full height, while a change of selected slot still lowers it.
 */
package dev.elrerel.hematic.compat;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.client;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static dev.elrerel.hematic.TestHost.playerAttack;
import static dev.elrerel.hematic.TestHost.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elrerel.hematic.WeaponBlood;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The mod's mixins, applied by the host's loader, run where their targets run. */
class MixinTest {
    @Test
    void aHeldWeaponThatOnlyGainsBloodIsNotLoweredButASlotChangeIs() {
        freshWorld();
        var hands = client().gameRenderer.itemInHandRenderer;
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        // Three ticks let the hand settle at full height (1) after the sword is equipped, so later
        // checks start from a raised hand.
        HOST.tick(3);
        assertEquals(1, hands.mainHandHeight);
        // A 15-damage player attack on the zombie stains the held sword. One tick later, the
        // renderer's own copy of the main-hand item already shows a blood stage above zero.
        spawn(EntityType.ZOMBIE, 0.5, 64, 3.5).hurt(playerAttack(), 15);
        HOST.tick(1);
        assertTrue(WeaponBlood.stage(hands.mainHandItem) > 0, "the hand shows the bloodied sword");
        assertEquals(1, hands.mainHandHeight, "not lowered");
        // The client's selected slot changes before an identical clean sword is equipped, so the
        // swap counts as a slot change rather than a blood change, and the hand must dip below 1.
        client().player.getInventory().selected = 1;
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        HOST.tick(1);
        assertTrue(hands.mainHandHeight < 1, "lowered for the other slot");
    }
}
