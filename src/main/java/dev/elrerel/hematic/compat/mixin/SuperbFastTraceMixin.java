/*
 * Passes the result of SuperbWarfare's fast throwable projectile hit trace, along with the
 * projectile, target and trace endpoints, to GunCompatibility.
 */
package dev.elrerel.hematic.compat.mixin;

import dev.elrerel.hematic.GunCompatibility;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile", remap = false)
public abstract class SuperbFastTraceMixin {

    /**
     * RETURN lets the computed hit result be read and left unchanged.
     */
    @Inject(method = "getHitResult", at = @At("RETURN"), remap = false)
    private void hematic$trace(Entity target, Vec3 from, Vec3 to, CallbackInfoReturnable<Object> ci) {
        // The double cast through Object is needed because this mixin class is not an Entity at
        // compile time.
        GunCompatibility.captureResult((Entity) (Object) this, target, ci.getReturnValue(), from, to);
    }
}
