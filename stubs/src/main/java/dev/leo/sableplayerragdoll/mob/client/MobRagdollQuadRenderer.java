// Stand-in for Sable Player Ragdoll's quad renderer of mob ragdoll parts: draws a part's model quads, not the real class.
package dev.leo.sableplayerragdoll.mob.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import dev.leo.sableplayerragdoll.mob.block.entity.MobRagdollPartBlockEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import org.joml.Quaternionf;

public final class MobRagdollQuadRenderer {
    private MobRagdollQuadRenderer() {
    }

    /**
     * Draws the part's quads with its texture, their middle on the block's centre, in the model's
     * upside-down space (x and y flipped, as entity models are drawn) turned by the inverse of the
     * part's render rotation.
     */
    public static void render(MobRagdollPartBlockEntity block, PoseStack pose, MultiBufferSource buffers, int light) {
        if (block.texture() == null || block.quads().isEmpty()) return;
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (MobRagdollPartBlockEntity.Quad quad : block.quads())
            for (MobRagdollPartBlockEntity.Vertex v : quad.vertices()) {
                float[] at = {v.x(), v.y(), v.z()};
                for (int i = 0; i < 3; i++) {
                    min[i] = Math.min(min[i], at[i]);
                    max[i] = Math.max(max[i], at[i]);
                }
            }
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(block.texture()));
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        pose.scale(-1, -1, 1);
        pose.mulPose(new Quaternionf(block.renderQx(), block.renderQy(), block.renderQz(), block.renderQw()).normalize().invert());
        for (MobRagdollPartBlockEntity.Quad quad : block.quads())
            for (MobRagdollPartBlockEntity.Vertex v : quad.vertices())
                out.addVertex(pose.last(), (v.x() - (min[0] + max[0]) / 2) / 16, (v.y() - (min[1] + max[1]) / 2) / 16, (v.z() - (min[2] + max[2]) / 2) / 16)
                        .setColor(0xFFFFFFFF).setUv(v.u(), v.v()).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(pose.last(), quad.normalX(), quad.normalY(), quad.normalZ());
        pose.popPose();
    }
}
