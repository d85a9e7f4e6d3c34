// Stand-in for Minecraft's EquipmentSlot: the members the mod calls, not the real enum.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD;

    public static EquipmentSlot of(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? MAINHAND : OFFHAND;
    }
}
