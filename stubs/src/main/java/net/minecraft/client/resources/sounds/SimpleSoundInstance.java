// Stand-in for Minecraft's SimpleSoundInstance: one sound to play, where and how loud.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A sound at a world position; a UI sound is relative to the listener, at 0, 0, 0. */
public record SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch,
                                  double x, double y, double z, boolean relative) {
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return new SimpleSoundInstance(sound, SoundSource.MASTER, 0.25F, pitch, 0, 0, 0, true);
    }
}
