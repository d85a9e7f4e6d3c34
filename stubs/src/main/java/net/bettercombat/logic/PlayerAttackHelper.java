// Stand-in for Better Combat's PlayerAttackHelper: the members the mod calls, not the real class.
package net.bettercombat.logic;

import java.util.List;
import net.bettercombat.api.AttackHand;
import net.bettercombat.api.WeaponAttributes;
import net.bettercombat.api.WeaponAttributes.Attack;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class PlayerAttackHelper {
    private static final WeaponAttributes SWORD = new WeaponAttributes(List.of(
            new Attack("bettercombat:one_handed_slash_horizontal_right"),
            new Attack("bettercombat:one_handed_slash_horizontal_left"),
            new Attack("bettercombat:one_handed_stab")));
    private static final WeaponAttributes AXE = new WeaponAttributes(List.of(
            new Attack("bettercombat:two_handed_slash_vertical_right"),
            new Attack("bettercombat:two_handed_slash_horizontal_left"),
            new Attack("bettercombat:two_handed_slam")));

    /**
     * The attack of the combo count with what the player holds, or null when the main hand holds
     * no weapon. Swords and axes are weapons. Holding one in each hand, the hands take turns:
     * odd counts swing the off hand.
     */
    public static AttackHand getCurrentAttack(Player player, int comboCount) {
        WeaponAttributes main = attributes(player.getMainHandItem());
        WeaponAttributes off = attributes(player.getOffhandItem());
        if (main == null) return null;
        boolean offHand = off != null && Math.floorMod(comboCount, 2) == 1;
        List<Attack> attacks = (offHand ? off : main).attacks();
        int turn = off != null ? Math.floorDiv(comboCount, 2) : comboCount;
        return new AttackHand(attacks.get(Math.floorMod(turn, attacks.size())), offHand);
    }

    private static WeaponAttributes attributes(ItemStack stack) {
        // In this stub fixed attack lists are chosen by the sword and axe item tags. Better Combat
        // instead assigns each weapon its attributes from data-driven weapon attribute files.
        return stack.is(ItemTags.AXES) ? AXE : stack.is(ItemTags.SWORDS) ? SWORD : null;
    }

    private PlayerAttackHelper() {
    }
}
