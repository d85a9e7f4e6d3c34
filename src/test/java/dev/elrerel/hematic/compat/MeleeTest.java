/*
 * Checks how MeleeCompatibility.resolve picks where a melee strike comes from. It uses Epic
 * Fight's collider when the blade passes near the victim and Epic Fight's hand otherwise, Better
 * Combat's combo swing, and the vanilla swing when neither applies. Each strike names its
 * provider, hand, weapon, origin and direction. The hand it picks must be the one whose stack gets
 * blood, which WeaponBlood's stage and load show. Shield blocking is covered through
 * blockingStack, and a left-handed attacker's swing must come out mirrored.
 */
package dev.elrerel.hematic.compat;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static dev.elrerel.hematic.TestHost.playerAttack;
import static dev.elrerel.hematic.TestHost.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elrerel.hematic.BloodWorld;
import dev.elrerel.hematic.WeaponBlood;
import dev.elrerel.hematic.compat.melee.MeleeCompatibility;
import java.util.Map;
import net.bettercombat.logic.PlayerAttackProperties;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.collider.Collider;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@Tag("mods")
class MeleeTest {
    @Test
    void epicFightsColliderPlacesTheStrikeAndItsHandTakesTheBlood() {
        ServerLevel level = freshWorld();
        ItemStack main = new ItemStack(Items.IRON_SWORD), off = new ItemStack(Items.IRON_SWORD);
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, main);
        HOST.player.setItemInHand(InteractionHand.OFF_HAND, off);
        // At z 1.8 the zombie stands within the sweeping blade's reach of the player at the
        // origin.
        Zombie zombie = spawn(EntityType.ZOMBIE, 0.5, 64, 1.8);
        // The left arm's swing is sampled from 0.15 s to 0.2 s, inside the 0.1 to 0.4 s strike
        // window.
        DamageSource source = Mods.swing(HOST.player, InteractionHand.OFF_HAND, "L", 0.15F, 0.2F);
        zombie.hurt(source, 6);
        assertTrue(WeaponBlood.stage(off) > 0);
        // A load of 0 shows the main-hand sword got none of the blood.
        assertEquals(0, WeaponBlood.load(main));
        MeleeCompatibility.Strike strike = MeleeCompatibility.resolve(zombie, source);
        assertEquals("epicfight:collider", strike.provider());
        assertEquals(InteractionHand.OFF_HAND, strike.hand());
        // Facing +z, a sweep from the right to the left runs toward +x.
        assertTrue(strike.direction().x > 0.95, "along the blade, sweeping to the left: " + strike.direction());
        // The player stands at y 64 and the blade sweeps at chest height 1.4, so the origin is
        // 65.4.
        assertEquals(65.4, strike.origin().y, 0.05, "at the blade's height, below the eyes");
        // The spray leaves from the strike and is thrown along it.
        Vec3 thrown = Vec3.ZERO;
        // Every drop in flight must start within 0.01 of the strike's origin, and their velocities
        // are summed into one overall throw.
        for (var drop : BloodWorld.get(level).flightSnapshot(zombie.getId())) {
            assertEquals(0, new Vec3(drop.ox, drop.oy, drop.oz).distanceTo(strike.origin()), 0.01);
            thrown = thrown.add(drop.vx, drop.vy, drop.vz);
        }
        // The summed throw must point within roughly 37 degrees of the strike, which is what a dot
        // product above 0.8 means.
        assertTrue(thrown.normalize().dot(strike.direction()) > 0.8, "thrown " + thrown);
    }

    @Test
    void betterCombatsAttackAnimationSwingsTheHandItNames() {
        ServerLevel level = freshWorld();
        // A second player 20 blocks away, with its combo count set, swings without the host
        // player's hands getting in the way.
        ServerPlayer swinger = new ServerPlayer(level, "Swinger", 0);
        ((PlayerAttackProperties) swinger).setComboCount(1);
        swinger.moveTo(20.5, 64, 0.5, 0, 0);
        level.addFreshEntity(swinger);
        ItemStack main = new ItemStack(Items.IRON_SWORD), off = new ItemStack(Items.IRON_SWORD);
        swinger.setItemInHand(InteractionHand.MAIN_HAND, main);
        swinger.setItemInHand(InteractionHand.OFF_HAND, off);
        Zombie zombie = spawn(EntityType.ZOMBIE, 20.5, 64, 2.0);
        // Combo 1, the second swing with two swords: the off hand's slash from the right, mirrored.
        swinger.attack(zombie);
        assertTrue(WeaponBlood.stage(off) > 0);
        assertEquals(0, WeaponBlood.load(main));
        DamageSource source = new DamageSource(DamageTypes.holder(DamageTypes.PLAYER_ATTACK), swinger, swinger);
        MeleeCompatibility.Strike strike = MeleeCompatibility.resolve(zombie, source);
        assertEquals("bettercombat", strike.provider());
        assertEquals(InteractionHand.OFF_HAND, strike.hand());
        // The mirrored off-hand slash runs toward -x for a swinger facing +z.
        assertTrue(strike.direction().x < -0.9, "from the left toward the right side: " + strike.direction());
        ((PlayerAttackProperties) swinger).setComboCount(-1);
        assertEquals("vanilla", MeleeCompatibility.resolve(zombie, source).provider(), "no attack in progress");
    }

    @Test
    void withNeitherAPlainAttackIsTheVanillaSwing() {
        freshWorld();
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, sword);
        Zombie zombie = spawn(EntityType.ZOMBIE, 0.5, 64, 2.0);
        // With neither mod's animation playing, this plain attack is what bloodies the sword.
        HOST.player.attack(zombie);
        assertTrue(WeaponBlood.stage(sword) > 0);
        MeleeCompatibility.Strike strike = MeleeCompatibility.resolve(zombie, playerAttack());
        assertEquals("vanilla", strike.provider());
        assertSame(sword, strike.weapon());
        // The vanilla swing must carry forward, so its direction has a positive dot product with
        // the player's look.
        assertTrue(strike.direction().dot(HOST.player.getLookAngle()) > 0, "a swing carries forward");
    }

    @Test
    void theBlockingStackIsTheRaisedShield() {
        freshWorld();
        Zombie guard = spawn(EntityType.ZOMBIE, 0.5, 64, 3.5);
        ItemStack shield = new ItemStack(Items.SHIELD);
        guard.setItemInHand(InteractionHand.OFF_HAND, shield);
        // A shield that is only held is not blocking, so an empty stack comes back.
        assertTrue(MeleeCompatibility.blockingStack(guard).isEmpty(), "held, not raised");
        guard.startUsingItem(InteractionHand.OFF_HAND);
        // Six ticks of use pass before the raised shield counts as blocking, and then the very
        // same stack is returned.
        HOST.tick(6);
        assertSame(shield, MeleeCompatibility.blockingStack(guard));
    }

    @Test
    void withoutAColliderNearTheVictimEpicFightStrikesWithTheHandItUsed() {
        freshWorld();
        ItemStack main = new ItemStack(Items.IRON_SWORD), off = new ItemStack(Items.IRON_AXE);
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, main);
        HOST.player.setItemInHand(InteractionHand.OFF_HAND, off);
        // At z 5.5 the zombie is beyond the blade's reach, so the collider cannot place the
        // strike.
        Zombie far = spawn(EntityType.ZOMBIE, 0.5, 64, 5.5);
        MeleeCompatibility.Strike missed = MeleeCompatibility.resolve(far, Mods.swing(HOST.player, InteractionHand.OFF_HAND, "L", 0.15F, 0.2F));
        assertEquals("epicfight", missed.provider(), "the blade passed well short");
        assertSame(off, missed.weapon());
        // A null animation still names the hand, and that hand's stack is the one taken as the
        // weapon.
        MeleeCompatibility.Strike unanimated = MeleeCompatibility.resolve(far, Mods.unanimated(HOST.player, InteractionHand.OFF_HAND));
        assertEquals(InteractionHand.OFF_HAND, unanimated.hand(), "the hand whose own stack dealt it");
    }

    @Test
    void aLeftHandersEpicFightSwingIsMirrored() {
        ServerLevel level = freshWorld();
        // A local player subclass whose main arm is the left one, used to check the mirroring.
        class LeftHanded extends ServerPlayer {
            LeftHanded() {
                super(level, "Lefty", 0);
            }

            @Override
            public HumanoidArm getMainArm() {
                return HumanoidArm.LEFT;
            }
        }
        LeftHanded lefty = new LeftHanded();
        lefty.moveTo(20.5, 64, 0.5, 0, 0);
        level.addFreshEntity(lefty);
        lefty.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        Zombie zombie = spawn(EntityType.ZOMBIE, 20.5, 64, 1.8);
        // The right arm's swing, with the main hand held in the left, is sampled from 0.3 s to
        // 0.35 s.
        MeleeCompatibility.Strike strike = MeleeCompatibility.resolve(zombie, Mods.swing(lefty, InteractionHand.MAIN_HAND, "R", 0.3F, 0.35F));
        assertEquals("epicfight:collider", strike.provider());
        // Mirroring turns the sweep that would run toward +x so that it runs toward -x.
        assertTrue(strike.direction().x < -0.95, "the right arm's sweep to the left, mirrored: " + strike.direction());
    }

    /** All that touches the outside mods' classes, so that MeleeTest loads where they are absent. */
    private static final class Mods {
        /**
         * Epic Fight's attack on the attacker: the arm holds the tool out forward while the body
         * twists from -60° to 60° in half a second, so the blade sweeps level at chest height (1.4)
         * from the right to the left; it strikes from 0.1 s to 0.4 s. Sampled at the times given.
         */
        static DamageSource swing(LivingEntity attacker, InteractionHand hand, String side, float previous, float elapsed) {
            // The arm turns a constant 90 degrees about x for the whole 0.5 s while the chest
            // turns about y. One phase holds the hand and a collider set 0.5 below the same side's
            // Tool joint.
            var animation = new AttackAnimation(0.5F, Map.of(
                    "Arm_" + side, new AttackAnimation.Turn(new Vec3(1, 0, 0), 90, 90),
                    "Chest", new AttackAnimation.Turn(new Vec3(0, 1, 0), -60, 60)),
                    new AttackAnimation.Phase(0.1F, 0.4F, hand, new AttackAnimation.JointColliderPair(
                            Armature.BIPED.searchJointByName("Tool_" + side), new Collider(new Vec3(0, -0.5, 0)))));
            var accessor = new AnimationManager.AnimationAccessor<>(animation);
            var patch = EpicFightCapabilities.getEntityPatch(attacker, LivingEntityPatch.class);
            // The animation has to be playing before its player can be found and its time set.
            patch.playAnimationSynchronized(accessor, 0);
            // Setting both times gives the span from previous to elapsed that the hit is judged
            // over.
            patch.getAnimator().getPlayerFor(accessor).setElapsedTime(previous, elapsed);
            return patch.getDamageSource(accessor, hand);
        }

        /** A hit of Epic Fight's with the item in the hand but no animation. */
        static DamageSource unanimated(LivingEntity attacker, InteractionHand hand) {
            // Passing a null animation gives the damage source for the hand alone.
            return EpicFightCapabilities.getEntityPatch(attacker, LivingEntityPatch.class).getDamageSource(null, hand);
        }
    }
}
