// Stand-in for Minecraft's BlockEntityRenderer: draws one type of block entity, not the real interface.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Unlike the game's interface, this one has no view distance, off-screen or should-render methods.
 */
public interface BlockEntityRenderer<T extends BlockEntity> {
    /** Draws the block entity with the pose at its block's lower corner. */
    void render(T blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay);
}
