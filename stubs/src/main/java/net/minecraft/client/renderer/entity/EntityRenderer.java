// Stand-in for Minecraft's EntityRenderer: draws one kind of entity, not the real class.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    /**
     * Draws the entity with the pose at its feet (already moved there by the dispatcher). The plain
     * renderer draws nothing of its own: shadows and name tags aren't drawn by the stand-in.
     */
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
    }

    /** The light at the entity's eyes, between the last tick's position and this one. */
    public int getPackedLightCoords(T entity, float partialTick) {
        // The game gives a burning entity full block light; this reads only the level's light, so
        // a burning mob is drawn as dark as the spot it stands in.
        return LevelRenderer.getLightColor(entity.level(), BlockPos.containing(entity.getEyePosition(partialTick)));
    }
}
