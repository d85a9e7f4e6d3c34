/*
 * Keeps a held weapon from replaying its reequip animation when the stack changes but
 * ReequipCheck.sameWeapon still matches, while letting the normal check run just after a slot
 * change. Two static fields remember the last slot seen and whether a switch is still pending. A
 * pending switch is cleared only by a call on a real slot (not -1) where both stacks are the same
 * object.
 */
package dev.elrerel.hematic.compat.mixin;

import dev.elrerel.hematic.client.ReequipCheck;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Suppresses the reequip animation when a held stack is replaced by the same weapon,
// while still letting it play after a slot change.
@SuppressWarnings("MixinAnnotationTarget")
@Mixin(targets = "net.neoforged.neoforge.client.ClientHooks", remap = false)
public abstract class ReequipMixin {

    /**
     * Last real hotbar slot seen, starting at -1 so the first real slot always counts as a change.
     */
    @Unique
    private static int hematic$slot = -1;

    /**
     * Stays true from a slot change until a later call with from == to on a real slot; while true,
     * real-slot calls fall through to the normal check.
     */
    @Unique
    private static boolean hematic$switching;

    @Inject(method = "shouldCauseReequipAnimation", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private static void hematic$keepWeapon(ItemStack from, ItemStack to, int slot,
                                           CallbackInfoReturnable<Boolean> ci) {

        // Example: slot 0 then slot 1 stores 1 and sets switching; slot -1 never touches either
        // field.
        if (slot != -1 && slot != hematic$slot) {

            hematic$slot = slot;
            hematic$switching = true;
        }

        // The same stack object on both sides ends the switch and always leaves the decision to
        // the normal method.
        if (from == to) {

            if (slot != -1) {
                hematic$switching = false;
            }

            return;
        }

        if (slot != -1 && hematic$switching) {
            return;
        }

        // Setting false cancels the normal method, so no reequip animation plays for an equivalent
        // weapon.
        if (ReequipCheck.sameWeapon(from, to)) {
            ci.setReturnValue(false);
        }
    }
}
