// Stand-in for Better Combat's PlayerAttackProperties: the members the mod calls, not the real class.
package net.bettercombat.logic;

/** What Better Combat adds to every player (net.bettercombat.mixin.PlayerMixin): the combo of the attack in progress. */
public interface PlayerAttackProperties {
    /** Which attack of the combo is being swung, from 0; negative when none is. */
    int getComboCount();

    /** Set when the player's client asks for an attack of the combo; negative when it ends. */
    void setComboCount(int comboCount);
}
