/*
 * Makes a mob ragdoll part the current SableRenderContext for the span of its replay render. The
 * context is pushed at the start of renderReplay and popped when it returns, so every push needs
 * its matching pop. Mob parts supply no model or texture here, unlike the player version, and pass
 * false for the flag that the player renderer sets to true.
 */
package dev.elrerel.hematic.compat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elrerel.hematic.client.SableRenderContext;
import dev.elrerel.hematic.compat.SableBlood;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Publishes the mob ragdoll part being replayed as the current render context.
@Pseudo
@Mixin(targets = "dev.leo.sableplayerragdoll.mob.client.MobRagdollPartBlockEntityRenderer", remap = false)
public abstract class SableMobRendererMixin {

    /**
     * HEAD means the context is already in place for everything renderReplay draws.
     */
    @Inject(method = "renderReplay", at = @At("HEAD"), remap = false)
    private void hematic$begin(@Coerce Object block, float partialTick, PoseStack pose,
                               MultiBufferSource buffers, int light,
                               CallbackInfoReturnable<Boolean> ci) {
        // The coerced argument is cast directly, so it must be a BlockEntity.
        BlockEntity be = (BlockEntity) block;
        // Model and texture are null here; the region, owner and identity are all looked up from
        // the same block entity.
        SableRenderContext.push(be, null, null,
                SableBlood.region(be), false,
                SableBlood.owner(be), SableBlood.identity(be));
    }

    /**
     * RETURN fires only on a normal return, which is when the pushed context is removed.
     */
    @Inject(method = "renderReplay", at = @At("RETURN"), remap = false)
    private void hematic$end(CallbackInfoReturnable<Boolean> ci) {
        SableRenderContext.pop();
    }
}
