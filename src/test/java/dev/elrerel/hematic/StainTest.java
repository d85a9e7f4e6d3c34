/*
 * Tests how blood films on block faces behave over time on the shared TestHost. Blood is placed
 * directly with deposit and ticks are advanced. Results are read as summed film totals per block
 * face or from the films packets a player receives. The tests cover flowing down walls and over
 * edges, drying, rain and fading, reacting to block changes, dissolving in water, chunk syncing
 * and saving.
 */
package dev.elrerel.hematic;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static dev.elrerel.hematic.TestHost.received;
import static dev.elrerel.hematic.TestHost.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.Test;

class StainTest {
    /**
     * The overworld is looked up on each call, so after a server restart this returns the new
     * server's BloodWorld.
     */
    private static BloodWorld world() {
        return BloodWorld.get(HOST.server.overworld());
    }

    /** Lands wet blood on a block face at a point, as a drop does. */
    private static void land(Vec3 at, Direction face, BlockPos pos, float amount, Vec3 velocity) {
        // Every landing passes the same long argument 7 and pigment 0, so only position, face,
        // amount and velocity vary.
        world().deposit(new BlockHitResult(at, face, pos, false), amount, velocity, 7L, 0);
    }

    /**
     * Sums every film keyed to this block and face, since several keys can share them at different
     * planes.
     */
    private static float film(BlockPos pos, Direction face) {
        float total = 0;
        for (var e : world().store.films.entrySet())
            if (e.getKey().pos().equals(pos) && e.getKey().face() == face) total += e.getValue().total();
        return total;
    }

    private static void stone(ServerLevel level, int x, int y, int z) {
        level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
    }

    @Test
    void wetBloodRunsDownWallsSpillsOverEdgesAndDripsFromCeilings() {
        ServerLevel level = freshWorld();
        // The two stacked stones give the west-face landing at y 65.7 a lower block to run onto.
        stone(level, 3, 64, 0);
        stone(level, 3, 65, 0);
        land(new Vec3(3, 65.7, 0.5), Direction.WEST, new BlockPos(3, 65, 0), 4, new Vec3(0.3, 0, 0));
        stone(level, 20, 64, 3);
        // Landing near the east edge (x 20.8) while moving +x, the blood is expected to spill over
        // onto the east face.
        land(new Vec3(20.8, 65, 3.5), Direction.UP, new BlockPos(20, 64, 3), 8, new Vec3(0.5, -0.2, 0));
        stone(level, 40, 67, 3);
        // Blood on the underside of the block at y 67 must drip onto the floor block at y 63.
        land(new Vec3(40.5, 67, 3.5), Direction.DOWN, new BlockPos(40, 67, 3), 3, new Vec3(0, 0.3, 0));
        // Wet blood that lands with a velocity starts a flow at once.
        assertFalse(world().store.flows.isEmpty());
        HOST.tick(200);
        assertTrue(film(new BlockPos(3, 64, 0), Direction.WEST) > 0, "ran down onto the lower block");
        assertTrue(film(new BlockPos(20, 64, 3), Direction.EAST) > 0, "spilled over the edge");
        assertTrue(film(new BlockPos(40, 63, 3), Direction.UP) > 0, "dripped onto the floor");
    }

    @Test
    void stainsDryWashInTheRainAndFade() {
        ServerLevel level = freshWorld();
        // All three timing settings are saved and restored in finally, so shortened values cannot
        // leak into other tests.
        int dry = HematicConfig.DRY_SECONDS.get(), rain = HematicConfig.RAIN_SECONDS.get(), fade = HematicConfig.FADE_SECONDS.get();
        try {
            HematicConfig.DRY_SECONDS.set(10);
            BlockPos drying = new BlockPos(0, 63, 3);
            land(new Vec3(0.5, 64, 3.5), Direction.UP, drying, 2, Vec3.ZERO);
            HOST.tick(2);
            // Wetness is a byte from 0 to 255. It must exceed 100 two ticks after landing and fall
            // under 8 after 300 ticks, that is 15 seconds, with drying set to 10 seconds.
            assertTrue(wetness(drying) > 100, "wet when it lands");
            HOST.tick(300);
            assertTrue(wetness(drying) < 8, "dry after dryingSeconds");

            HematicConfig.RAIN_SECONDS.set(5);
            // The stone at y 70 roofs the second stain. Only the first stain, in the open, may
            // wash away over 400 ticks of rain with the rain setting at 5 seconds.
            stone(level, 40, 70, 3);
            land(new Vec3(20.5, 64, 3.5), Direction.UP, new BlockPos(20, 63, 3), 2, Vec3.ZERO);
            land(new Vec3(40.5, 64, 3.5), Direction.UP, new BlockPos(40, 63, 3), 2, Vec3.ZERO);
            level.setRaining(true);
            HOST.tick(400);
            level.setRaining(false);
            assertEquals(0, film(new BlockPos(20, 63, 3), Direction.UP), "washed away in the open");
            assertTrue(film(new BlockPos(40, 63, 3), Direction.UP) > 0, "kept under the roof");

            // With fading at 2 seconds, 200 ticks (10 seconds) must clear every film.
            HematicConfig.FADE_SECONDS.set(2);
            HOST.tick(200);
            assertTrue(world().store.films.isEmpty(), "faded");
        } finally {
            HematicConfig.DRY_SECONDS.set(dry);
            HematicConfig.RAIN_SECONDS.set(rain);
            HematicConfig.FADE_SECONDS.set(fade);
        }
    }

    /** The wettest cell of the film on a block's top, as a player who starts watching its chunk receives it (0 to 255). */
    private static int wetness(BlockPos pos) {
        // Clears the captured packets and asks for a full send of the chunk, as if the player had
        // just started watching it. It then takes the highest unsigned byte among cells 576 to
        // 1151, the middle third of the 1728 cells, and skips films sent with no cells.
        HOST.loopback.sentToClient.clear();
        world().sendChunk(HOST.player, new net.minecraft.world.level.ChunkPos(pos));
        int wettest = 0;
        for (BloodNetwork.Films films : TestHost.<BloodNetwork.Films>received("films"))
            for (var film : films.films())
                if (film.key().pos().equals(pos) && film.cells().length > 0)
                    for (int i = 576; i < 1152; i++) wettest = Math.max(wettest, film.cells()[i] & 255);
        return wettest;
    }

    @Test
    void blockChangesRemoveRefitOrReseatStains() {
        ServerLevel level = freshWorld();
        BlockPos broken = new BlockPos(0, 64, 3), fenced = new BlockPos(20, 64, 3), snow = new BlockPos(40, 64, 3);
        stone(level, 0, 64, 3);
        stone(level, 20, 64, 3);
        // Three snow layers stand 3/8 of a block high, hence the landing at y 64.375. At five
        // layers the top is 5/8 high, and the test expects plane 160, that is 5/8 times 256.
        level.setBlockAndUpdate(snow, Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 3));
        land(new Vec3(0.5, 65, 3.5), Direction.UP, broken, 2, Vec3.ZERO);
        // Landing at (20.2, 3.2) puts the blood off centre, so once the stone becomes a fence less
        // than half of it stays on the narrower top.
        land(new Vec3(20.2, 65, 3.2), Direction.UP, fenced, 1, Vec3.ZERO);
        land(new Vec3(40.5, 64.375, 3.5), Direction.UP, snow, 2, Vec3.ZERO);
        HOST.tick(2);
        float onTop = film(fenced, Direction.UP);
        HOST.player.gameMode.destroyBlock(broken);
        level.setBlockAndUpdate(fenced, Blocks.OAK_FENCE.defaultBlockState());
        level.setBlockAndUpdate(snow, Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 5));
        HOST.tick(20);
        assertEquals(0, film(broken, Direction.UP));
        assertTrue(film(fenced, Direction.UP) < onTop * 0.5f, "only the post top keeps blood");
        assertTrue(world().store.films.keySet().stream().anyMatch(k -> k.pos().equals(snow) && k.plane() == 160), "re-seated on five layers");
    }

    @Test
    void bloodLandingInWaterDissolves() {
        ServerLevel level = freshWorld();
        // A 7 by 8 sheet of water at y 63 surrounds the zombie, so its blood lands in water and
        // must be reported as dissolves, not as a stain on the floor below.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-3, 63, 0), new BlockPos(3, 63, 7)))
            level.setBlockAndUpdate(p, Blocks.WATER.defaultBlockState());
        var zombie = spawn(EntityType.ZOMBIE, 0.5, 63.2, 3.5);
        HOST.loopback.sentToClient.clear();
        zombie.hurt(TestHost.playerAttack(), 10);
        HOST.tick(40);
        assertFalse(received("dissolves").isEmpty());
        assertEquals(0, film(new BlockPos(0, 62, 3), Direction.UP), "no stain under the water");
    }

    @Test
    void filmsGoToPlayersWatchingTheirChunk() {
        freshWorld();
        // A tick first lets the initial sends go out, so the cleared log holds only packets caused
        // by this landing.
        HOST.tick(1);
        HOST.loopback.sentToClient.clear();
        BlockPos pos = new BlockPos(2, 63, 3);
        land(new Vec3(2.5, 64, 3.5), Direction.UP, pos, 2, Vec3.ZERO);
        HOST.tick(2);
        assertTrue(TestHost.<BloodNetwork.Films>received("films").stream().anyMatch(f -> !f.reset() && has(f, pos)), "changes are sent");
        // Moving 400 blocks away takes the chunk out of view. Coming back must resend it as a
        // reset carrying all 1728 cells.
        HOST.player.moveTo(400.5, 64, 0.5, 0, 0);
        HOST.tick(1);
        HOST.loopback.sentToClient.clear();
        HOST.player.moveTo(0.5, 64, 0.5, 0, 0);
        HOST.tick(1);
        assertTrue(TestHost.<BloodNetwork.Films>received("films").stream().anyMatch(f -> f.reset() && has(f, pos)), "sent again when the chunk comes into view");
    }

    private static boolean has(BloodNetwork.Films films, BlockPos pos) {
        return films.films().stream().anyMatch(f -> f.key().pos().equals(pos) && f.cells().length == 1728);
    }

    @Test
    void stainsAreSavedWithTheWorld() {
        freshWorld();
        land(new Vec3(2.5, 64, 3.5), Direction.UP, new BlockPos(2, 63, 3), 2, Vec3.ZERO);
        land(new Vec3(3, 64.5, 0.5), Direction.WEST, new BlockPos(3, 64, 0), 1, Vec3.ZERO);
        HOST.tick(1);
        // The totals per key are taken before a restart on the same world and must come back with
        // the same keys and totals within 1e-4.
        var saved = new java.util.HashMap<SurfaceKey, Float>();
        world().store.films.forEach((k, v) -> saved.put(k, v.total()));
        HOST.stopServer();
        HOST.startServer(TestHost.world);
        assertEquals(saved.keySet(), world().store.films.keySet());
        world().store.films.forEach((k, v) -> assertEquals(saved.get(k), v.total(), 1e-4f));
    }

    @Test
    void commandsReportAndChangeTheBlood() {
        freshWorld();
        // A fresh world must report every counter at zero.
        assertEquals("Hematic | surfaces: 0 | samples: 0 | active spills: 0 | blood tick: 0.000 ms", HOST.command("hematic status").getFirst());
        HOST.command("hematic demo");
        assertTrue(world().dropletCount() > 0, "demo throws drops");
        HOST.command("hematic coat");
        assertTrue(world().coating(HOST.player).total() > 0, "coat coats the player");
        HOST.tick(40);
        int films = world().store.films.size();
        assertTrue(films > 0);
        // The clear reply counts the surfaces it removed, which must equal the store's film count.
        assertEquals(List.of("Hematic: cleared " + films + " surfaces"), HOST.command("hematic clear 128"));
        assertTrue(world().store.films.isEmpty());
        // Puts the player back at the start position.
        HOST.player.moveTo(0.5, 64, 0.5, 0, 0);
    }
}
