/*
 * Hooks the item rendering method of another mod's heraldry renderer, which is named by a string
 * so that class need not exist at compile time. @Pseudo lets the mixin load even when that class
 * is absent, and the injection hands the renderer instance and all draw arguments to
 * EpicKnightsShieldBlood.
 */
package dev.elrerel.hematic.compat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elrerel.hematic.client.EpicKnightsShieldBlood;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Paints the blood decal over an Epic Knights shield once its renderer has drawn it.
@Pseudo
@Mixin(targets = "com.magistuarmory.client.render.tileentity.HeraldryItemStackRenderer", remap = false)
public abstract class EpicKnightsShieldMixin {

    /**
     * Injecting at RETURN draws the stain after the shield itself is drawn; require = 0 lets the
     * game start even when no renderByItem matches.
     */
    @Inject(method = "renderByItem", at = @At("RETURN"), remap = false, require = 0)
    private void hematic$stain(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                               MultiBufferSource buffers, int light, int overlay, CallbackInfo ci) {
        EpicKnightsShieldBlood.render(this, stack, pose, buffers, light, overlay);
    }
}
