/*
 * Draws the blood coat on a mob ragdoll part after the quad renderer has drawn that part's own
 * quads, reusing the same pose, buffers and light.
 */
package dev.elrerel.hematic.compat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elrerel.hematic.client.SableQuadBlood;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Draws the blood coat once the ragdoll part's own quads have been rendered.
@Pseudo
@Mixin(targets = "dev.leo.sableplayerragdoll.mob.client.MobRagdollQuadRenderer", remap = false)
public abstract class SableMobQuadsMixin {

    /**
     * RETURN places the coat after the part's quads within the same call.
     */
    @Inject(method = "render", at = @At("RETURN"), remap = false)
    private static void hematic$coat(@Coerce Object block, PoseStack pose,
                                     MultiBufferSource buffers, int light, CallbackInfo ci) {
        // The part is passed on as an Object, unchanged, since SableQuadBlood.render accepts it in
        // that form.
        SableQuadBlood.render(block, pose, buffers, light);
    }
}
