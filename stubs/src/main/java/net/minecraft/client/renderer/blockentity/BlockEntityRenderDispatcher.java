// Stand-in for Minecraft's BlockEntityRenderDispatcher: the host draws no block entities, so it holds nothing.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
