// Stand-in for Minecraft's DamageType: a message id, not the real record.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
