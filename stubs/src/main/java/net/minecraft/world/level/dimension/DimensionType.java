// Stand-in for Minecraft's DimensionType: what the mod asks of a dimension.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight) {
}
