/*
 * Queues a blood surface sync for a player right after Sable has sent that player a sub-level's
 * full sync, so the surfaces follow the sub-level data.
 */
package dev.elrerel.hematic.compat.mixin;

import dev.elrerel.hematic.compat.SableSurfaces;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Queues a blood surface sync for a player once a sub-level's full sync has been sent.
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem", remap = false)
public abstract class SableTrackingMixin {

    /**
     * RETURN puts the queue request after the full sync has been sent; the payload itself is not
     * used.
     */
    @Inject(method = "sendFullSync", at = @At("RETURN"), remap = false)
    private void hematic$watch(ServerPlayer player, @Coerce Object sub,
                               @Coerce Object payload, CallbackInfo ci) {
        // The coerced sub-level is cast to ServerSubLevel for SableSurfaces.
        SableSurfaces.queueSync(player, (ServerSubLevel) sub);
    }
}
