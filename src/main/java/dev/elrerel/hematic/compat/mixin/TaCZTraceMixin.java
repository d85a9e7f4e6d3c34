/*
 * Passes the hit result of TaCZ's static hit trace helper, along with the projectile, target and
 * trace endpoints, to GunCompatibility.captureResult.
 */
package dev.elrerel.hematic.compat.mixin;

import dev.elrerel.hematic.GunCompatibility;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.tacz.guns.util.EntityUtil", remap = false)
public abstract class TaCZTraceMixin {

    /**
     * The target method is static, so the projectile comes in as an argument instead of this.
     */
    @Inject(method = "getHitResult", at = @At("RETURN"), remap = false)
    private static void hematic$trace(Projectile projectile, Entity target, Vec3 startVec, Vec3 endVec, CallbackInfoReturnable<Object> ci) {
        // The returned value is passed on as is, even if it is null.
        GunCompatibility.captureResult(projectile, target, ci.getReturnValue(), startVec, endVec);
    }
}
