// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod and the GUI play.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent UI_BUTTON_CLICK = vanilla("ui.button.click");
    public static final SoundEvent SLIME_SQUISH_SMALL = vanilla("entity.slime.squish_small");

    private SoundEvents() {
    }

    private static SoundEvent vanilla(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name));
    }
}
