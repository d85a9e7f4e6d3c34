// Stand-in for Minecraft's Blocks: the blocks the host's flat world and scenes hold.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock());
    public static final Block STONE = register("stone", new Block());
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA));
    public static final Block SNOW = register("snow", new SnowLayerBlock());
    public static final Block SNOW_BLOCK = register("snow_block", new Block());
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock());
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", new WallBlock());
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock());
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock());

    static {
        // Links each fluid to its block by a call here, while Minecraft's fluids name their blocks
        // in their own code.
        Fluids.WATER.setBlock(WATER);
        Fluids.LAVA.setBlock(LAVA);
    }

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }
}
