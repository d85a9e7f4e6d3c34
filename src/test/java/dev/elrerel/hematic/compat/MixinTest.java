package dev.elrerel.hematic.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elrerel.hematic.WeaponBlood;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.ClientHooks;
import org.junit.jupiter.api.Test;

/** The mod's mixins, applied by the host's loader, run where their targets run. */
class MixinTest {
    @Test
    void aHeldWeaponThatOnlyGainsBloodIsNotReequippedButASlotChangeIs() {
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        ClientHooks.shouldCauseReequipAnimation(sword, sword, 0);
        ItemStack bloodied = sword.copy();
        WeaponBlood.stain(bloodied, 3);
        assertFalse(ClientHooks.shouldCauseReequipAnimation(sword, bloodied, 0));
        assertTrue(ClientHooks.shouldCauseReequipAnimation(bloodied, new ItemStack(Items.IRON_SWORD), 1));
    }
}
