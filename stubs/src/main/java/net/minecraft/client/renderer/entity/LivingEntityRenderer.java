// Stand-in for Minecraft's LivingEntityRenderer: draws a living entity's model, then its layers, not the real class.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    /** Packed overlay that tints a hurt or dying entity red. */
    private static final int HURT_OVERLAY = 3 << 16;
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    /**
     * Posts RenderLivingEvent.Pre (a cancel draws nothing), turns the pose to the body's yaw, flips
     * it upright into model space with the feet on the ground, poses the model, draws it with its
     * texture unless the entity is invisible, then every layer, and posts RenderLivingEvent.Post.
     * The stand-in's entities keep no walk cycle, so the limbs are drawn at rest.
     */
    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        if (NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<T, M>(entity)).isCanceled()) return;
        pose.pushPose();
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.wrapDegrees(entity.yHeadRot - bodyYaw);
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        float ageInTicks = entity.tickCount + partialTick;
        setupRotations(entity, pose, bodyYaw, partialTick);
        // The game also scales by the entity's own scale and a per-renderer scale hook here; this
        // one draws every entity at model size.
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, -1.501F, 0.0F);
        model.prepareMobModel(entity, 0, 0, partialTick);
        model.setupAnim(entity, 0, 0, ageInTicks, headYaw, pitch);
        // The game draws an invisible entity see-through when the viewer may see it; here an
        // invisible entity's model is never drawn.
        if (!entity.isInvisible()) {
            int overlay = entity.hurtTime > 0 || entity.deathTime > 0 ? HURT_OVERLAY : OverlayTexture.NO_OVERLAY;
            model.renderToBuffer(pose, buffers.getBuffer(model.renderType(getTextureLocation(entity))), packedLight, overlay);
        }
        if (!entity.isSpectator())
            for (RenderLayer<T, M> layer : layers)
                layer.render(pose, buffers, packedLight, entity, 0, 0, partialTick, ageInTicks, headYaw, pitch);
        pose.popPose();
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
        NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<T, M>(entity));
    }

    /** Faces the body's yaw; a dying entity tips over onto its side within its first second of dying. */
    protected void setupRotations(T entity, PoseStack pose, float bodyYaw, float partialTick) {
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        if (entity.deathTime > 0) {
            // The game eases the fall by a square root and finishes in about 12.5 ticks; here it
            // is linear over 20, so at deathTime 10 this gives 45° where the game gives about 76°.
            float fall = Math.min(1.0F, (entity.deathTime + partialTick) / 20.0F);
            pose.mulPose(Axis.ZP.rotationDegrees(fall * 90.0F));
        }
    }
}
