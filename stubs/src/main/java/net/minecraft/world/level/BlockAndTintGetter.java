// Stand-in for Minecraft's BlockAndTintGetter: a block getter that knows where the sky is.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/**
 * Minecraft's canSeeSky is a default that reads sky light, while here it is abstract.
 */
public interface BlockAndTintGetter extends BlockGetter {
    /** True when no block with a collision shape or fluid stands above the position. */
    boolean canSeeSky(BlockPos pos);
}
