// Stand-in for Minecraft's Fluid: the members the mod calls, not the real class.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public class Fluid {
    /**
     * The amount is 0, so every fluid's default state is empty here, water's and lava's too,
     * unlike the game.
     */
    private final FluidState defaultState = new FluidState(this, 0, false);

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean is(TagKey<Fluid> tag) {
        return standin.Tags.contains(tag, BuiltInRegistries.FLUID.getKey(this));
    }
}
