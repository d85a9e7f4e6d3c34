// Stand-in for Minecraft's BlockEntityRenderDispatcher: the renderer of each block entity type, and the block entity draw.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Types with no renderer registered aren't drawn. */
public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    /** Registers the renderer of a type, as the game's renderer registration does. */
    public <E extends BlockEntity> void register(BlockEntityType<E> type, BlockEntityRenderer<? super E> renderer) {
        renderers.put(type, renderer);
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }

    /** Draws the block entity with its renderer, lit by its block, with the pose at the block's lower corner. */
    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer == null) return;
        // Unlike the game's dispatcher, this one does no view distance check and gives no crash
        // report for a failing renderer, so every block entity with a renderer is drawn.
        renderer.render(blockEntity, partialTick, pose, buffers, LevelRenderer.getLightColor(blockEntity.getLevel(), blockEntity.getBlockPos()),
                OverlayTexture.NO_OVERLAY);
    }
}
