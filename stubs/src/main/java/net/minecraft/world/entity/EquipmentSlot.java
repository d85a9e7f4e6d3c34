// Stand-in for Minecraft's EquipmentSlot: the members the mod calls, not the real enum.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;

public enum EquipmentSlot {
    MAINHAND(Type.HAND), OFFHAND(Type.HAND), FEET(Type.HUMANOID_ARMOR), LEGS(Type.HUMANOID_ARMOR), CHEST(Type.HUMANOID_ARMOR),
    HEAD(Type.HUMANOID_ARMOR);

    private final Type type;

    EquipmentSlot(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public static EquipmentSlot of(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? MAINHAND : OFFHAND;
    }

    /** Whether a slot is a hand or a worn armour piece. */
    public enum Type {
        HAND, HUMANOID_ARMOR
    }
}
