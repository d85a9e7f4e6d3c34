package dev.elrerel.hematic.client;

import dev.elrerel.hematic.WeaponBlood;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class ReequipCheck {
    private static final String KEY = "hematic_weapon_blood";

    /**
     * The same reference always matches. Otherwise only non-empty weapons that accept blood and
     * have the same item and count can match.
     */
    public static boolean sameWeapon(ItemStack a, ItemStack b) {
        if (a == b) return true;
        if (!a.isEmpty() && !b.isEmpty() && WeaponBlood.accepts(a)
                && a.getItem() == b.getItem() && a.getCount() == b.getCount())
            return ItemStack.isSameItemSameComponents(neutral(a), neutral(b));
        return false;
    }

    /// Blood metadata is not a reason to replace a held weapon. Damage and this
    /// mod's private blood data are ignored, while every vanilla and third-party
    /// component that identifies the weapon is preserved.
    private static ItemStack neutral(ItemStack stack) {
        // Work on copies so neither held stack is changed. Removing durability damage lets a
        // weapon that only wore down still count as the same one.
        ItemStack copy = stack.copy();
        copy.remove(DataComponents.DAMAGE);
        CustomData.update(DataComponents.CUSTOM_DATA, copy, tag -> {
            tag.remove(KEY);
            tag.remove("hematic_weapon_blood_fluid");
        });
        return copy;
    }

    private ReequipCheck() {
    }
}
