// Stand-in for Better Combat's WeaponAttributes: the members the mod calls, not the real class.
package net.bettercombat.api;

import java.util.List;

/** A weapon's attacks, in combo order. */
public record WeaponAttributes(List<Attack> attacks) {
    /** One attack of a combo, played with the animation of that id. */
    public record Attack(String animation) {
    }
}
