/*
 * Makes a player ragdoll part the current SableRenderContext while its layers are drawn, along
 * with the model and texture the renderer currently has bound. The context is pushed at the start
 * of renderLayers and popped at its end, so layers drawn in between see this part. Unlike the mob
 * version, it passes true and supplies a real model and texture.
 */
package dev.elrerel.hematic.compat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elrerel.hematic.client.SableRenderContext;
import dev.elrerel.hematic.compat.SableBlood;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Publishes the player ragdoll part, with the renderer's bound model and texture,
// as the current render context while its layers are drawn.
@Pseudo
@Mixin(targets = "dev.leo.sableplayerragdoll.neoforge.client.RagdollPartBlockEntityRenderer", remap = false)
public abstract class SablePlayerRendererMixin {

    /**
     * The renderer's own model field, read when the context is pushed.
     */
    @Shadow(remap = false)
    private PlayerModel<?> model;

    /**
     * The renderer's current texture, also read at push time.
     */
    @Shadow(remap = false)
    private ResourceLocation currentTexture;

    /**
     * HEAD means the model and texture are whatever the renderer holds as renderLayers starts.
     */
    @Inject(method = "renderLayers", at = @At("HEAD"), remap = false)
    private void hematic$begin(@Coerce Object block, @Coerce Object part, LivingEntity instance,
                               PoseStack pose, MultiBufferSource buffers, int light,
                               float partialTick, CallbackInfo ci) {
        // The coerced block must be a BlockEntity for this cast to succeed.
        BlockEntity be = (BlockEntity) block;
        // Region, owner and identity come from the part; the model and texture come from the
        // renderer's fields.
        SableRenderContext.push(be, model, currentTexture,
                SableBlood.region(be), true,
                SableBlood.owner(be), SableBlood.identity(be));
    }

    /**
     * RETURN removes the context once renderLayers returns normally.
     */
    @Inject(method = "renderLayers", at = @At("RETURN"), remap = false)
    private void hematic$end(CallbackInfo ci) {
        SableRenderContext.pop();
    }
}
