// Stand-in for Minecraft's Fluids: the fluids the host's world holds.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid());
    /**
     * Source water and flowing water are one fluid here. The game has a separate FLOWING_WATER.
     */
    public static final FlowingFluid WATER = register("water", new FlowingFluid());
    public static final FlowingFluid LAVA = register("lava", new FlowingFluid());

    private Fluids() {
    }

    private static <F extends Fluid> F register(String name, F fluid) {
        return BuiltInRegistries.FLUID.register(ResourceLocation.withDefaultNamespace(name), fluid);
    }
}
