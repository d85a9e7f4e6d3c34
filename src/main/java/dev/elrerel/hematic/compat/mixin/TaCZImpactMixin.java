/*
 * Records entity impacts from TaCZ's kinetic bullet by passing the hit and its start and end
 * points to GunCompatibility before the bullet handles the hit itself.
 */
package dev.elrerel.hematic.compat.mixin;

import dev.elrerel.hematic.GunCompatibility;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Records entity impacts from TaCZ's bullet hit handler.
@Pseudo
@Mixin(targets = "com.tacz.guns.entity.EntityKineticBullet", remap = false)
public abstract class TaCZImpactMixin {

    /**
     * HEAD records the impact before the bullet's own hit handling runs.
     */
    @Inject(method = "onHitEntity", at = @At("HEAD"), remap = false)
    private void hematic$impact(@Coerce Object result, Vec3 startVec, Vec3 endVec, CallbackInfo ci) {
        // Only entity hits are recorded; any other result kind is ignored.
        if (result instanceof EntityHitResult hit) {
            // The bullet itself is passed as the shooter-side entity, cast through Object.
            GunCompatibility.captureImpact((Entity) (Object) this, hit, startVec, endVec);
        }
    }
}
