// Stand-in for Minecraft's SoundSource: the volume categories sounds are played in.
package net.minecraft.sounds;

public enum SoundSource {
    /**
     * Only two of Minecraft's categories exist here; the others, such as MUSIC and PLAYERS, are
     * absent.
     */
    MASTER, NEUTRAL
}
