/*
 * Stops the mob ragdoll renderer from drawing Hematic's blood layers in its direct layer-model
 * pass. The check runs at HEAD, so only BloodLayer instances are affected and every other layer
 * goes through the ragdoll's own code unchanged.
 */
package dev.elrerel.hematic.compat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elrerel.hematic.client.BloodLayer;

import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Keeps our blood layers out of the mob ragdoll's direct layer-model pass.
@Pseudo
@Mixin(targets = "dev.leo.sableplayerragdoll.mob.client.MobRagdollLayerRenderer", remap = false)
public abstract class SableMobLayersMixin {

    /**
     * Cancellable at HEAD, so setting a return value skips the whole method body for that call.
     */
    @Inject(method = "renderDirectLayerModels", at = @At("HEAD"), cancellable = true, remap = false)
    private static void hematic$preserveLayer(RenderLayer<?, ?> layer, EntityModel<?> parent,
                                              Set<String> names, boolean young, PoseStack pose,
                                              MultiBufferSource buffers, int light,
                                              CallbackInfoReturnable<Boolean> ci) {
        // Only BloodLayer instances are singled out; the parent model, pose, buffers and light are
        // not read here.
        if (layer instanceof BloodLayer) {
            // Returns false and skips drawing this layer in the direct pass.
            ci.setReturnValue(false);
        }
    }
}
