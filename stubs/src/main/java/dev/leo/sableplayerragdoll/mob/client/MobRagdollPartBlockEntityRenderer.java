// Stand-in for Sable Player Ragdoll's mob part renderer: draws a part's quads and replays its mob's layers, not the real class.
package dev.leo.sableplayerragdoll.mob.client;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.leo.sableplayerragdoll.mob.block.entity.MobRagdollPartBlockEntity;
import dev.leo.sableplayerragdoll.neoforge.client.RagdollClient;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class MobRagdollPartBlockEntityRenderer implements BlockEntityRenderer<MobRagdollPartBlockEntity> {
    @Override
    public void render(MobRagdollPartBlockEntity block, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        MobRagdollQuadRenderer.render(block, pose, buffers, light);
        renderReplay(block, partialTick, pose, buffers, light);
    }

    /**
     * At the anchor part, replays the layers of the mob's renderer, centred on the block: a layer's
     * own models go through the direct pass, any other layer is drawn for the mob. False at other
     * parts, or when this client doesn't know the mob.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private boolean renderReplay(MobRagdollPartBlockEntity block, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (!block.renderAnchor()) return false;
        Minecraft minecraft = Minecraft.getInstance();
        LivingEntity mob = null;
        for (Entity e : minecraft.level.getAllEntities())
            if (e instanceof LivingEntity living && e.getUUID().equals(block.sourceEntityId())) mob = living;
        if (mob == null || !(minecraft.getEntityRenderDispatcher().getRenderer(mob) instanceof LivingEntityRenderer<?, ?> renderer)) return false;
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        pose.scale(-1, -1, 1);
        for (RenderLayer layer : RagdollClient.layers(renderer))
            if (!MobRagdollLayerRenderer.renderDirectLayerModels(layer, renderer.getModel(), Set.of(block.partName()), mob.isBaby(), pose, buffers, light))
                layer.render(pose, buffers, light, mob, 0, 0, partialTick, mob.tickCount + partialTick, 0, 0);
        pose.popPose();
        return true;
    }
}
