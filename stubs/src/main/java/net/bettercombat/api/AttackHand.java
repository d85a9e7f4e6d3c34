// Stand-in for Better Combat's AttackHand: the members the mod calls, not the real class.
package net.bettercombat.api;

/** The attack being swung, and whether the off hand swings it. */
public record AttackHand(WeaponAttributes.Attack attack, boolean isOffHand) {
}
