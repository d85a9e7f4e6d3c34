// Stand-in for Sable Player Ragdoll's direct layer pass of mob ragdolls: draws the models a layer holds, not the real class.
package dev.leo.sableplayerragdoll.mob.client;

import com.mojang.blaze3d.vertex.PoseStack;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Set;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class MobRagdollLayerRenderer {
    /** The host has no texture at hand for a layer's own models: the direct pass draws them plain white. */
    public static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    private MobRagdollLayerRenderer() {
    }

    /**
     * Draws the models a layer holds of its own (its model fields), young as the mob is, a humanoid
     * one posed like the parent and showing the named parts only. False when the layer holds none.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean renderDirectLayerModels(RenderLayer<?, ?> layer, EntityModel<?> parent, Set<String> names, boolean young, PoseStack pose,
            MultiBufferSource buffers, int light) {
        boolean drawn = false;
        for (Class<?> type = layer.getClass(); type != RenderLayer.class; type = type.getSuperclass())
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !EntityModel.class.isAssignableFrom(field.getType())) continue;
                EntityModel model;
                try {
                    field.setAccessible(true);
                    model = (EntityModel) field.get(layer);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (model == null) continue;
                if (parent instanceof HumanoidModel from && model instanceof HumanoidModel to) {
                    from.copyPropertiesTo(to);
                    to.head.visible = to.hat.visible = names.contains("head");
                    to.body.visible = names.contains("body");
                    to.rightArm.visible = names.contains("right_arm");
                    to.leftArm.visible = names.contains("left_arm");
                    to.rightLeg.visible = names.contains("right_leg");
                    to.leftLeg.visible = names.contains("left_leg");
                }
                model.young = young;
                model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), light, OverlayTexture.NO_OVERLAY);
                drawn = true;
            }
        return drawn;
    }
}
