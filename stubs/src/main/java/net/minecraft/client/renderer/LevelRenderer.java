// Stand-in for Minecraft's LevelRenderer: the packed light at a block; the host's world has daylight and no block lights.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public final class LevelRenderer {
    private LevelRenderer() {
    }

    /** Sky light 15 where nothing solid stands above, else 0; block light 0. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.pack(0, level.canSeeSky(pos) ? 15 : 0);
    }
}
