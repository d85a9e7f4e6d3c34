/*
 * Checks that bullets from the TACZ and Superb Warfare gun mods bleed as gun injuries. A shot is
 * fired with the mod's own call and its entities ticked once. The hit waits among BloodWorld's
 * pending gun injuries until the next server tick, which lays the entry coat, the exit spray on
 * what lies behind and any head gore. Other tests cover shotgun pellets merging into one injury
 * per victim, Superb Warfare damage that arrives without an event, and a plain arrow when the gun
 * mods are absent.
 */
package dev.elrerel.hematic.compat;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static dev.elrerel.hematic.TestHost.massNear;
import static dev.elrerel.hematic.TestHost.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.tacz.guns.entity.EntityKineticBullet;
import dev.elrerel.hematic.BloodNetwork;
import dev.elrerel.hematic.BloodWorld;
import dev.elrerel.hematic.GunCompatibility;
import dev.elrerel.hematic.TestHost;
import dev.elrerel.hematic.core.GorePattern;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Hits of the gun mods' bullets, which GunCompatibility picks up from the mods' events and traces. */
class GunTest {
    @Test
    @Tag("mods")
    void aTaczBulletBleedsAsAGunInjuryWithAnExitSprayAndHeadGore() {
        shotsBleed(EntityKineticBullet::shoot, ResourceLocation.fromNamespaceAndPath("tacz", "rifle"));
    }

    @Test
    @Tag("mods")
    void aSuperbWarfareProjectileBleedsAsAGunInjuryWithAnExitSprayAndHeadGore() {
        shotsBleed(ProjectileEntity::shoot, ResourceLocation.fromNamespaceAndPath("superbwarfare", "rifle"));
    }

    /** A body shot, then a headshot, from 3 blocks in front of a zombie with a wall behind it. */
    private static void shotsBleed(BiFunction<LivingEntity, ResourceLocation, List<? extends Entity>> gun, ResourceLocation rifle) {
        ServerLevel level = freshWorld();
        BloodWorld world = BloodWorld.get(level);
        // A stone wall three wide and three high at z 6 stands behind the zombie at z 3.5 to catch
        // the exit spray.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-1, 64, 6), new BlockPos(1, 66, 6)))
            level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        Zombie zombie = spawn(EntityType.ZOMBIE, 0.5, 64, 3.5);
        // A pitch of 11 tilts the aim from the eyes down into the torso; the later pitch of 0 aims
        // level at the head.
        HOST.player.moveTo(0.5, 64, 0.5, 0, 11);
        // Packets sent earlier are cleared so that received("gore") only sees this shot's
        // messages.
        HOST.loopback.sentToClient.clear();
        gun.apply(HOST.player, rifle).forEach(Entity::tick);
        // The count is 1 before the tick and 0 after, showing the injury is held until the tick's
        // end and then applied.
        assertEquals(1, world.pendingGunInjuries(), "the hit took the gun way, held for the tick's end");
        HOST.tick(1);
        assertEquals(0, world.pendingGunInjuries());
        // By the messages, slot 0 of the mass array is the head and slots 1 and 6 are the torso;
        // the body shot must leave slot 0 at zero.
        float[] coat = world.coating(zombie).mass;
        assertTrue(coat[1] + coat[6] > 0, "entry coat on the torso");
        assertEquals(0, coat[0]);
        // Mass must lie within 1.5 blocks of the middle of the wall's centre block.
        assertTrue(massNear(new Vec3(0.5, 65, 6.5), 1.5) > 0, "exit spray on the wall behind");
        assertTrue(TestHost.<BloodNetwork.Gore>received("gore").isEmpty());

        HOST.player.moveTo(0.5, 64, 0.5, 0, 0);
        gun.apply(HOST.player, rifle).forEach(Entity::tick);
        HOST.tick(1);
        // coat is the array read after the first shot; it must show the head mass added by the
        // second.
        assertTrue(coat[0] > 0, "entry coat on the head");
        assertEquals(GorePattern.Kind.HEAD.ordinal(), TestHost.<BloodNetwork.Gore>received("gore").getFirst().kind());
    }

    @Test
    @Tag("mods")
    void shotgunPelletsSpreadIntoSeveralEntriesOfOneInjuryPerVictim() {
        ServerLevel level = freshWorld();
        // The zombies stand 20 blocks apart, and the player moves in front of each in turn, so
        // each mod's pellets can only reach their own victim.
        Zombie first = spawn(EntityType.ZOMBIE, 0.5, 64, 3.5), second = spawn(EntityType.ZOMBIE, 20.5, 64, 3.5);
        HOST.player.moveTo(0.5, 64, 0.5, 0, 11);
        List<? extends Entity> pellets = EntityKineticBullet.shoot(HOST.player, ResourceLocation.fromNamespaceAndPath("tacz", "shotgun"));
        pellets.forEach(Entity::tick);
        assertSpread(first, pellets);
        HOST.player.moveTo(20.5, 64, 0.5, 0, 11);
        pellets = ProjectileEntity.shoot(HOST.player, ResourceLocation.fromNamespaceAndPath("superbwarfare", "shotgun"));
        pellets.forEach(Entity::tick);
        assertSpread(second, pellets);
        // Two pending injuries in all, one per zombie, though several pellets hit each.
        assertEquals(2, BloodWorld.get(level).pendingGunInjuries(), "the pellets in a victim merge");
    }

    private static void assertSpread(LivingEntity victim, List<? extends Entity> pellets) {
        // GunCompatibility.hit gives null for a pellet that did not hit this victim, so only real
        // hits are kept.
        List<GunCompatibility.Hit> hits = pellets.stream().map(p -> GunCompatibility.hit(victim, p)).filter(Objects::nonNull).toList();
        assertTrue(hits.size() > 2, hits.size() + " of " + pellets.size() + " pellets");
        assertTrue(hits.stream().allMatch(GunCompatibility.Hit::shotgun));
        // More than two distinct positions means each pellet kept its own entry point within the
        // merged injury.
        assertTrue(hits.stream().map(GunCompatibility.Hit::position).distinct().count() > 2, "each pellet its own entry");
    }

    @Test
    @Tag("mods")
    void superbGunfireDamageMakesAGunHitWithoutAnEventAndItsNameTellsTheHeadshot() {
        ServerLevel level = freshWorld();
        Zombie zombie = spawn(EntityType.ZOMBIE, 0.5, 64, 3.5);
        HOST.player.moveTo(0.5, 64, 0.5, 0, 11);
        // Only the first launched entity is used, ticked once so its flight meets the zombie.
        Entity launched = FastThrowableProjectile.launch(HOST.player, ResourceLocation.fromNamespaceAndPath("superbwarfare", "launcher")).getFirst();
        launched.tick();
        GunCompatibility.Hit hit = GunCompatibility.hit(zombie, launched);
        assertFalse(hit.head());
        // The zombie's box is 0.6 wide, so its near face is at 3.5 - 0.3 = 3.2. The expected 2.9
        // lies a further 0.3 in front of that face.
        assertEquals(2.9, hit.position().z, 1e-3, "where its own trace met the zombie, 0.3 before the box");
        assertEquals(1, BloodWorld.get(level).pendingGunInjuries());
        Arrow struck = EntityType.ARROW.create(level), other = EntityType.ARROW.create(level);
        // The damage type decides: the gunfire headshot type counts as a head hit even with a
        // plain arrow as its cause, while the arrow type gives no gun hit at all.
        assertTrue(GunCompatibility.hit(zombie, new DamageSource(DamageTypes.holder(ProjectileEntity.GUNFIRE_HEADSHOT), struck, HOST.player)).head());
        assertNull(GunCompatibility.hit(zombie, new DamageSource(DamageTypes.holder(DamageTypes.ARROW), other, HOST.player)));
    }

    @Test
    void withoutTheGunModsAHitBleedsTheOrdinaryWay() {
        // Confirms that TACZ's API class is absent in this run, so the hit below cannot be taken
        // for a gun hit.
        assertThrows(ClassNotFoundException.class, () -> Class.forName("com.tacz.guns.api.TimelessAPI"));
        ServerLevel level = freshWorld();
        Zombie zombie = spawn(EntityType.ZOMBIE, 0.5, 64, 3.5);
        Arrow arrow = EntityType.ARROW.create(level);
        zombie.hurt(new DamageSource(DamageTypes.holder(DamageTypes.ARROW), arrow, HOST.player), 6);
        // An arrow hit queues no gun injury yet still coats the zombie at once.
        assertEquals(0, BloodWorld.get(level).pendingGunInjuries());
        assertTrue(BloodWorld.get(level).coating(zombie).total() > 0);
    }
}
