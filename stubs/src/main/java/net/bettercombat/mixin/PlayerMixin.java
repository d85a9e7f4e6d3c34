// Stand-in for Better Combat's mixin on players: applied through bettercombat.mixins.json when the mod is reported present.
package net.bettercombat.mixin;

import net.bettercombat.logic.PlayerAttackProperties;
import net.minecraft.world.entity.player.Player;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Gives every player the combo count of its attack in progress, none at first. */
@Mixin(value = Player.class, remap = false)
public abstract class PlayerMixin implements PlayerAttackProperties {
    @Unique
    private int bettercombat$comboCount = -1;

    @Override
    public int getComboCount() {
        return bettercombat$comboCount;
    }

    @Override
    public void setComboCount(int comboCount) {
        bettercombat$comboCount = comboCount;
    }
}
