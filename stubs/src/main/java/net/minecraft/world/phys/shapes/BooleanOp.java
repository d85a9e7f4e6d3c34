// Stand-in for Minecraft's BooleanOp: the operations the shapes stand-in can join with.
package net.minecraft.world.phys.shapes;

public enum BooleanOp {
    /**
     * Only three of the sixteen operations that Minecraft's BooleanOp defines.
     */
    ONLY_FIRST, AND, OR
}
