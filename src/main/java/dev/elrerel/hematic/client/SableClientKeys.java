/*
 * Keeps the toggle key from sharing a key and modifier with any Sable ragdoll binding. tick checks
 * at most once every 20 game ticks. On a conflict it moves the toggle to the first free modifier
 * among Alt, Ctrl and Shift on the same key; if none is free, it unbinds the toggle. It then saves
 * the options and tells the player. safe resets the throttle and forces a check at once.
 */
package dev.elrerel.hematic.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.elrerel.hematic.compat.SableCompatibility;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyModifier;

/// Prevents this mod's toggle key from colliding with the key bindings of
/// Sable Player Ragdoll.
public final class SableClientKeys {
    /**
     * Game time of the last check. Long.MIN_VALUE means no check has run yet, so the next tick
     * checks.
     */
    private static long checked = Long.MIN_VALUE;

    public static void tick(KeyMapping toggle) {
        if (!SableCompatibility.LOADED) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        long now = mc.level.getGameTime();
        // When game time has gone backwards, for example in a new world, the check runs again.
        if (checked != Long.MIN_VALUE && now >= checked && now - checked < 20) return;
        checked = now;
        boolean conflict = false;
        for (KeyMapping other : mc.options.keyMappings)
            if (other.getName().startsWith("key.sable_player_ragdoll.") && same(toggle, other))
                conflict = true;
        if (!conflict) return;
        for (KeyModifier modifier : new KeyModifier[] {KeyModifier.ALT, KeyModifier.CONTROL, KeyModifier.SHIFT}) {
            boolean occupied = false;
            for (KeyMapping other : mc.options.keyMappings)
                if (other != toggle && other.getKey().equals(toggle.getKey()) && other.getKeyModifier() == modifier)
                    occupied = true;
            if (occupied) continue;
            // Pending clicks are drained so a press counted under the old binding does not fire
            // afterwards.
            while (toggle.consumeClick()) {
            }
            toggle.setKeyModifierAndCode(modifier, toggle.getKey());
            KeyMapping.resetMapping();
            mc.options.save();
            mc.player.displayClientMessage(
                    Component.translatable("message.hematic.binding_moved", toggle.getTranslatedKeyMessage()), false);
            return;
        }
        while (toggle.consumeClick()) {
        }
        // With all three modifiers taken, the toggle is left unbound.
        toggle.setKeyModifierAndCode(KeyModifier.NONE, InputConstants.UNKNOWN);
        KeyMapping.resetMapping();
        mc.options.save();
        mc.player.displayClientMessage(Component.translatable("message.hematic.binding_conflict"), false);
    }

    /**
     * Returns false on a conflict after trying to resolve it. tick still returns early without a
     * level or player.
     */
    public static boolean safe(KeyMapping toggle) {
        if (!SableCompatibility.LOADED) return true;
        for (KeyMapping other : Minecraft.getInstance().options.keyMappings)
            if (other.getName().startsWith("key.sable_player_ragdoll.") && same(toggle, other)) {
                checked = Long.MIN_VALUE;
                tick(toggle);
                return false;
            }
        return true;
    }

    public static boolean same(KeyMapping first, KeyMapping second) {
        // An unbound first mapping never counts as the same.
        return !first.isUnbound()
                && first.getKey().equals(second.getKey())
                && first.getKeyModifier() == second.getKeyModifier();
    }

    private SableClientKeys() {
    }
}
