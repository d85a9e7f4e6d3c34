/*
 * Wraps Sable's block move so blood surfaces can follow the moved blocks: SableSurfaces is told
 * where blocks will go before they move, then told to finish once they have moved.
 */
package dev.elrerel.hematic.compat.mixin;

import dev.elrerel.hematic.compat.SableSurfaces;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Brackets Sable's block move so blood surfaces can follow the moved blocks.
@SuppressWarnings("MixinAnnotationTarget")
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.api.SubLevelAssemblyHelper", remap = false)
public abstract class SableAssemblyMixin {

    /**
     * HEAD means beginMove sees the level and block positions before anything is moved.
     */
    @Inject(method = "moveBlocks", at = @At("HEAD"), remap = false)
    private static void hematic$beforeMove(ServerLevel level, @Coerce Object transform,
                                           Iterable<BlockPos> blocks, CallbackInfo ci) {
        // The cast relies on the coerced argument really being Sable's AssemblyTransform.
        SableSurfaces.beginMove(level, (SubLevelAssemblyHelper.AssemblyTransform) transform, blocks);
    }

    /**
     * RETURN runs only when moveBlocks returns normally, after all blocks have moved.
     */
    @Inject(method = "moveBlocks", at = @At("RETURN"), remap = false)
    private static void hematic$afterMove(ServerLevel level, @Coerce Object transform,
                                          Iterable<BlockPos> blocks, CallbackInfo ci) {
        // finishMove takes no arguments, so it has to work from what the matching beginMove call
        // was given.
        SableSurfaces.finishMove();
    }
}
