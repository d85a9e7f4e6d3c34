/*
 * Hooks both the player and mob ragdoll part block entities so SableBlood follows each part's
 * life. A part is captured when it is configured and again when it is loaded, marked physical at
 * the start of each physics tick, and dropped just before it is removed. Because configure and
 * onLoad can both run for one part, capture may be reached more than once for the same block
 * entity.
 */
package dev.elrerel.hematic.compat.mixin;

import dev.elrerel.hematic.compat.SableBlood;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Captures a ragdoll part on configure and load, marks it physical on its physics tick,
// and forgets it on removal.
@Pseudo
@Mixin(targets = {
        "dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity",
        "dev.leo.sableplayerragdoll.mob.block.entity.MobRagdollPartBlockEntity"
}, remap = false)
public abstract class SablePartMixin extends BlockEntity {

    // Needed only so this class can extend BlockEntity and compile.
    protected SablePartMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // RETURN captures the part only after configure has finished setting it up.
    @Inject(method = "configure", at = @At("RETURN"), remap = false)
    private void hematic$capture(CallbackInfo ci) {
        SableBlood.capture(this);
    }

    // HEAD reports the part as physical on each physics tick, before that tick runs.
    @Inject(method = "sable$physicsTick", at = @At("HEAD"), remap = false)
    private void hematic$assembled(CallbackInfo ci) {
        SableBlood.physicalPart(this);
    }

    // Loaded parts do not go through configure, so capture is repeated here.
    @Override
    public void onLoad() {
        // The base load runs first, so capture sees a fully loaded block entity.
        super.onLoad();
        SableBlood.capture(this);
    }

    // HEAD drops the part before the removal itself runs.
    @Inject(method = "setRemoved", at = @At("HEAD"), remap = false)
    private void hematic$remove(CallbackInfo ci) {
        SableBlood.remove(this);
    }
}
