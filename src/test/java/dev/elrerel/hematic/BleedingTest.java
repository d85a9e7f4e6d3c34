/*
 * Runs the blood simulation end to end on the shared TestHost server. Each test resets the world
 * with freshWorld, spawns mobs far enough apart that their measurements do not overlap, hurts them
 * with playerAttack and advances ticks with HOST.tick. It then reads the results from BloodWorld's
 * film store, its wound and arrow tracking, entity coatings, item stains and the packets captured
 * by the loopback. Tests share one server, so any config value a test changes is restored in a
 * finally block.
 */
package dev.elrerel.hematic;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static dev.elrerel.hematic.TestHost.massNear;
import static dev.elrerel.hematic.TestHost.playerAttack;
import static dev.elrerel.hematic.TestHost.received;
import static dev.elrerel.hematic.TestHost.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elrerel.hematic.core.FluidPalette;
import dev.elrerel.hematic.core.GorePattern;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Explosion;
import org.junit.jupiter.api.Test;

class BleedingTest {
    @Test
    void hitsLandAsStainsInProportionToDamage() {
        ServerLevel level = freshWorld();
        // The zombies and the skeleton stand 40 blocks apart, so each massNear sum within radius
        // 10 sees only its own mob's stains.
        Zombie light = spawn(EntityType.ZOMBIE, 0.5, 64, 3.5), heavy = spawn(EntityType.ZOMBIE, 40.5, 64, 3.5);
        Zombie unhurt = spawn(EntityType.ZOMBIE, 80.5, 64, 3.5);
        var skeleton = spawn(EntityType.SKELETON, 120.5, 64, 3.5);
        light.hurt(playerAttack(), 5);
        heavy.hurt(playerAttack(), 15);
        // Zero damage is the empty case, and the test expects no stain at all from it.
        unhurt.hurt(playerAttack(), 0);
        // The skeleton takes 10 damage, yet the test expects no stain near it.
        skeleton.hurt(playerAttack(), 10);
        HOST.tick(80);
        float lightMass = massNear(light.position(), 10), heavyMass = massNear(heavy.position(), 10);
        assertTrue(lightMass > 0, "stains around the zombie");
        // Three times the damage only has to give more than 1.5 times the mass, which leaves slack
        // rather than demanding strict proportion.
        assertTrue(heavyMass > lightMass * 1.5, heavyMass + " > " + lightMass);
        assertEquals(0, massNear(unhurt.position(), 10));
        assertEquals(0, massNear(skeleton.position(), 10));
        assertFalse(BloodWorld.get(level).store.films.isEmpty());
    }

    @Test
    void pigmentComesFromConfigThenTagsThenClass() {
        freshWorld();
        var slime = spawn(EntityType.SLIME, 0.5, 64, 3.5);
        var enderman = spawn(EntityType.ENDERMAN, 40.5, 64, 3.5);
        var piglin = spawn(EntityType.PIGLIN, 80.5, 64, 3.5);
        var spider = spawn(EntityType.SPIDER, 120.5, 64, 3.5);
        // Slime and enderman resolve with no config entry set here; the piglin's sculk comes from
        // a tag in the test data.
        assertEquals(FluidPalette.SLIME, EntityBlood.profile(slime));
        assertEquals(FluidPalette.ENDER, EntityBlood.profile(enderman));
        assertEquals(FluidPalette.SCULK, EntityBlood.profile(piglin), "tag hematic:blood/sculk in the test data");
        // The config override is saved first and restored in finally, so a failing assertion
        // cannot leak ink blood into later tests.
        String before = HematicConfig.ENTITY_PROFILES.get();
        HematicConfig.ENTITY_PROFILES.set("minecraft:spider=ink");
        try {
            assertEquals(FluidPalette.INK, EntityBlood.profile(spider));
        } finally {
            HematicConfig.ENTITY_PROFILES.set(before);
        }
        slime.hurt(playerAttack(), 8);
        enderman.hurt(playerAttack(), 8);
        HOST.tick(80);
        // After 80 ticks the largest film near each mob must carry that mob's pigment, which shows
        // the profile reaches the stains and not only the lookup.
        assertEquals(FluidPalette.SLIME.ordinal(), dominantNear(slime.position()));
        assertEquals(FluidPalette.ENDER.ordinal(), dominantNear(enderman.position()));
    }

    /**
     * Among films whose block centre lies within 10 blocks (squared distance under 100), picks the
     * one with the largest total and returns its dominant pigment; orElseThrow fails the test when
     * there is none.
     */
    private static int dominantNear(net.minecraft.world.phys.Vec3 at) {
        var films = BloodWorld.get(HOST.server.overworld()).store.films;
        return films.entrySet().stream().filter(e -> e.getKey().pos().distToCenterSqr(at) < 100)
                .max(java.util.Comparator.comparingDouble(e -> e.getValue().total())).orElseThrow().getValue().dominantPigment();
    }

    @Test
    void headHitsGoreAndLethalBlastsBurst() {
        ServerLevel level = freshWorld();
        Zombie zombie = spawn(EntityType.ZOMBIE, 0.5, 64, 3.5);
        // Clearing the captured packets first means received("gore") sees only what this hit
        // sends.
        HOST.loopback.sentToClient.clear();
        zombie.hurt(playerAttack(), 10);
        List<BloodNetwork.Gore> gore = received("gore");
        // The test expects an ordinary playerAttack on a zombie to report the HEAD gore kind in
        // the first gore packet.
        assertEquals(GorePattern.Kind.HEAD.ordinal(), gore.getFirst().kind());
        Zombie near = spawn(EntityType.ZOMBIE, 10.5, 64, 3.5);
        HOST.loopback.sentToClient.clear();
        // The power 4 explosion goes off about one block from the second zombie, which must die
        // from it and report BLAST gore.
        new Explosion(level, null, 10.5, 64.5, 4.5, 4).explode();
        assertTrue(near.isDeadOrDying());
        assertEquals(GorePattern.Kind.BLAST.ordinal(), TestHost.<BloodNetwork.Gore>received("gore").getFirst().kind());
        HOST.tick(60);
        assertTrue(massNear(near.position(), 6) > 0);
    }

    @Test
    void woundsKeepBleedingAndPulledArrowsBleedOut() {
        ServerLevel level = freshWorld();
        BloodWorld world = BloodWorld.get(level);
        Zombie zombie = spawn(EntityType.ZOMBIE, 0.5, 64, 3.5);
        zombie.hurt(playerAttack(), 6);
        // The hit leaves a wound reserve that must shrink over 40 ticks, showing the wound keeps
        // draining after the blow.
        float reserve = world.woundReserve(zombie);
        assertTrue(reserve > 0);
        HOST.tick(40);
        assertTrue(world.woundReserve(zombie) < reserve);

        Zombie target = spawn(EntityType.ZOMBIE, 20.5, 64, 3.5);
        // The arrow starts 3 blocks before the target at y 65.5 and flies along +z at speed 3, so
        // it lodges within the 3 ticks allowed and is then tracked by world.arrows.
        Arrow arrow = EntityType.ARROW.create(level);
        arrow.setOwner(HOST.player);
        arrow.moveTo(20.5, 65.5, 0.5, 0, 0);
        arrow.shoot(0, 0, 1, 3, 0);
        level.addFreshEntity(arrow);
        HOST.tick(3);
        assertEquals(1, target.getArrowCount());
        assertEquals(1, world.arrows.tracked(target));
        // The stain mass around the stuck arrow is taken after 560 ticks; the test expects the
        // arrow to come out within the next 60 ticks and the puncture to add mass.
        HOST.tick(560);
        float stuck = massNear(target.position(), 6);
        HOST.tick(60);
        assertEquals(0, target.getArrowCount(), "the arrow came out");
        assertEquals(0, world.arrows.tracked(target));
        assertTrue(massNear(target.position(), 6) > stuck, "and the puncture bled");
    }

    @Test
    void coatsDryWashPassOnLeaveFootprintsAndSync() {
        ServerLevel level = freshWorld();
        BloodWorld world = BloodWorld.get(level);
        // The second zombie stands 0.1 block off on x and z, overlapping the first, so coating can
        // pass between them.
        Zombie zombie = spawn(EntityType.ZOMBIE, 0.5, 64, 3.5), touching = spawn(EntityType.ZOMBIE, 0.6, 64, 3.6);
        HOST.loopback.sentToClient.clear();
        zombie.hurt(playerAttack(), 10);
        Coating coat = world.coating(zombie);
        assertTrue(coat.total() > 0);
        // A coat packet carrying the zombie's entity id must reach the player, who tracks the
        // zombie from nearby.
        assertTrue(TestHost.<BloodNetwork.Coat>received("coat").stream().anyMatch(c -> c.entity() == zombie.getId()), "sent to the tracking player");
        HOST.command("hematic coat");
        Coating own = world.coating(HOST.player);
        // Mean wetness is the summed wet values over the summed mass; after 200 ticks it must fall
        // by more than 5 percent.
        float wetness = sum(own.wet) / sum(own.mass);
        HOST.tick(200);
        assertTrue(zombie.getPersistentData().contains("hematic"), "kept in persistent data");
        assertTrue(sum(own.wet) / sum(own.mass) < wetness * 0.95f, "dries");
        assertTrue(world.coating(touching).total() > 0, "passed to the zombie it touches");

        float before = coat.total();
        // Water placed in the zombie's own block must remove over half the coat within 40 ticks.
        level.setBlockAndUpdate(zombie.blockPosition(), Blocks.WATER.defaultBlockState());
        HOST.tick(40);
        assertTrue(coat.total() < before * 0.5f, "washes off in water");

        Zombie walker = spawn(EntityType.ZOMBIE, 19.5, 64, 3.5);
        // A pool of 6 lands on top of block (20, 63, 3) with pigment 0. The walker starts a block
        // west of it and moves 0.15 per tick for 40 ticks to x 25.5, so it crosses the pool and
        // then passes x 24.5, where prints are checked within 1.2 blocks.
        world.deposit(new BlockHitResult(new Vec3(20.5, 64, 3.5), Direction.UP, new BlockPos(20, 63, 3), false), 6, Vec3.ZERO, 3L, 0);
        for (int i = 0; i < 40; i++) {
            walker.setPos(walker.getX() + 0.15, 64, 3.5);
            HOST.tick(1);
        }
        assertTrue(massNear(new Vec3(24.5, 64, 3.5), 1.2) > 0, "bloody soles leave prints past the pool");

        // Restarting the server on the same world logs the player in again, which must resend the
        // coat that the hematic coat command gave the player.
        HOST.stopServer();
        HOST.startServer(TestHost.world);
        assertTrue(TestHost.<BloodNetwork.Coat>received("coat").stream().anyMatch(c -> c.entity() == HOST.player.getId()), "sent on login");
    }

    private static float sum(float[] values) {
        float s = 0;
        for (float v : values) s += v;
        return s;
    }

    @Test
    void weaponsStainFlingAndWashAndShieldsCatchSpray() {
        ServerLevel level = freshWorld();
        // The sword is in the player's main hand, so the playerAttack blow must stain it and
        // record a fling tick in the player's persistent data.
        ItemStack sword = new ItemStack(Items.IRON_SWORD), shield = new ItemStack(Items.SHIELD);
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, sword);
        Zombie victim = spawn(EntityType.ZOMBIE, 0.5, 64, 3.5);
        victim.hurt(playerAttack(), 15);
        assertTrue(WeaponBlood.stage(sword) > 0);
        assertTrue(HOST.player.getPersistentData().contains("hematic_fling_tick"), "flung after the hit");

        // The guard stands 2 blocks ahead with the shield raised in its off hand, and the player
        // faces +z (yaw 0) toward it before the demo drops fly.
        Zombie guard = spawn(EntityType.ZOMBIE, 20.5, 64, 2.5);
        guard.setItemInHand(InteractionHand.OFF_HAND, shield);
        guard.startUsingItem(InteractionHand.OFF_HAND);
        HOST.player.moveTo(20.5, 64, 0.5, 0, 0);
        HOST.tick(6);
        HOST.command("hematic demo");
        HOST.tick(20);
        assertTrue(WeaponBlood.load(shield) > 0, "the raised shield caught the spray");

        float stained = WeaponBlood.load(sword);
        // Water in the player's block must wash the held sword within 20 ticks.
        level.setBlockAndUpdate(HOST.player.blockPosition(), Blocks.WATER.defaultBlockState());
        HOST.tick(20);
        assertTrue(WeaponBlood.load(sword) < stained, "washed in water");
    }

    @Test
    void aFootprintStainsTheLegOfTheFootThatStepped() {
        ServerLevel level = freshWorld();
        BloodWorld world = BloodWorld.get(level);
        // Walking east along z = 4, the right foot treads on the blocks at z = 4 and the left one
        // on those at z = 3; only the right side is bloody.
        world.deposit(new BlockHitResult(new Vec3(20.5, 64, 4.3), Direction.UP, new BlockPos(20, 63, 4), false), 10f, Vec3.ZERO, 5L, 0);
        // The left foot's row at z = 3 starts clean, so blood on leg 5 could only come from the
        // wrong foot.
        assertEquals(0, massNear(new Vec3(20.5, 64, 3.5), 0.1));
        // The walker moves 0.12 per tick for 30 ticks, from x 18.5 to about 22.1, crossing the
        // stained block between x 20 and 21.
        Zombie walker = spawn(EntityType.ZOMBIE, 18.5, 64, 4.0);
        for (int i = 0; i < 30; i++) {
            walker.setPos(walker.getX() + 0.12, 64, 4.0);
            HOST.tick(1);
        }
        Coating coat = world.coating(walker);
        // Index 4 of the coating mass is the right leg and index 5 the left, as the messages
        // state.
        assertTrue(coat.mass[4] > 0, "right leg");
        assertEquals(0, coat.mass[5], "left leg");
    }
}
