// Stand-in for Minecraft's WallSide: the members the mod calls, not the real enum.
package net.minecraft.world.level.block.state.properties;

public enum WallSide {
    NONE, LOW, TALL
}
