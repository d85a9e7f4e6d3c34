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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Explosion;
import org.junit.jupiter.api.Test;

class BleedingTest {
    @Test
    void hitsLandAsStainsInProportionToDamage() {
        ServerLevel level = freshWorld();
        Zombie light = spawn(EntityType.ZOMBIE, 0.5, 64, 3.5), heavy = spawn(EntityType.ZOMBIE, 40.5, 64, 3.5);
        Zombie unhurt = spawn(EntityType.ZOMBIE, 80.5, 64, 3.5);
        var skeleton = spawn(EntityType.SKELETON, 120.5, 64, 3.5);
        light.hurt(playerAttack(), 5);
        heavy.hurt(playerAttack(), 15);
        unhurt.hurt(playerAttack(), 0);
        skeleton.hurt(playerAttack(), 10);
        HOST.tick(80);
        float lightMass = massNear(light.position(), 10), heavyMass = massNear(heavy.position(), 10);
        assertTrue(lightMass > 0, "stains around the zombie");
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
        assertEquals(FluidPalette.SLIME, EntityBlood.profile(slime));
        assertEquals(FluidPalette.ENDER, EntityBlood.profile(enderman));
        assertEquals(FluidPalette.SCULK, EntityBlood.profile(piglin), "tag hematic:blood/sculk in the test data");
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
        assertEquals(FluidPalette.SLIME.ordinal(), dominantNear(slime.position()));
        assertEquals(FluidPalette.ENDER.ordinal(), dominantNear(enderman.position()));
    }

    private static int dominantNear(net.minecraft.world.phys.Vec3 at) {
        var films = BloodWorld.get(HOST.server.overworld()).store.films;
        return films.entrySet().stream().filter(e -> e.getKey().pos().distToCenterSqr(at) < 100)
                .max(java.util.Comparator.comparingDouble(e -> e.getValue().total())).orElseThrow().getValue().dominantPigment();
    }

    @Test
    void headHitsGoreAndLethalBlastsBurst() {
        ServerLevel level = freshWorld();
        Zombie zombie = spawn(EntityType.ZOMBIE, 0.5, 64, 3.5);
        HOST.loopback.toClient.clear();
        zombie.hurt(playerAttack(), 10);
        List<BloodNetwork.Gore> gore = received("gore");
        assertEquals(GorePattern.Kind.HEAD.ordinal(), gore.getFirst().kind());
        Zombie near = spawn(EntityType.ZOMBIE, 10.5, 64, 3.5);
        HOST.loopback.toClient.clear();
        new Explosion(level, null, 10.5, 64.5, 4.5, 4).explode();
        assertTrue(near.isDeadOrDying());
        assertEquals(GorePattern.Kind.BLAST.ordinal(), TestHost.<BloodNetwork.Gore>received("gore").getFirst().kind());
        HOST.tick(60);
        assertTrue(massNear(near.position(), 6) > 0);
    }
}
