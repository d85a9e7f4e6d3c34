/*
 * Checks end to end that blood made on the server reaches the client's stores and is drawn. Most
 * tests start on freshWorld, hurt a spawned mob with a player attack, and tick the host so packets
 * and client state settle. They then clear Draws and render one frame, to inspect batches by
 * render type name, texture or vertex light. Config and shader pack changes are undone in finally
 * blocks, because every test in the process shares the host and its config. The helpers at the end
 * render a frame and pick out the coat batches by their dynamic texture path.
 */
package dev.elrerel.hematic.client;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.client;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static dev.elrerel.hematic.TestHost.playerAttack;
import static dev.elrerel.hematic.TestHost.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elrerel.hematic.BloodNetwork;
import dev.elrerel.hematic.BloodWorld;
import dev.elrerel.hematic.Hematic;
import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.SurfaceKey;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.irisshaders.iris.api.v0.IrisApi;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import standin.Draws;
import standin.Network;

class ClientBloodTest {
    @Test
    void theServersBloodReachesTheClientsReceivers() {
        ServerLevel level = freshWorld();
        var zombie = spawn(EntityType.ZOMBIE, 0.5, 64, 3.5);
        zombie.hurt(playerAttack(), 10);
        HOST.tick(1);
        // One tick is enough for the drops, for the coat keyed by the zombie's entity id, and for
        // the head gore particles to reach the client.
        assertFalse(ClientBlood.DROPS.isEmpty(), "drops");
        assertTrue(ClientBlood.COATS.containsKey(zombie.getId()), "coat");
        assertFalse(client().particleEngine.particles().isEmpty(), "head gore");
        HOST.tick(40);
        // After forty ticks the drops have landed, and the client must hold films under exactly
        // the same surface keys as the server.
        assertEquals(BloodWorld.get(level).store.films.keySet(), ClientBlood.FILMS.keySet(), "films");
        // Fills a 7 by 8 pool at floor height, so a zombie placed at y 63.2 stands in water.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(18, 63, 0), new BlockPos(24, 63, 7)))
            level.setBlockAndUpdate(p, Blocks.WATER.defaultBlockState());
        spawn(EntityType.ZOMBIE, 20.5, 63.2, 3.5).hurt(playerAttack(), 10);
        HOST.tick(10);
        assertTrue(WaterBlood.nodeCount() > 0, "dissolves");
    }

    @Test
    void aFilmOfTheWrongSizeIsRejected() {
        // Encoding accepts a cell array of any length, and only decoding rejects one that does not
        // fit the key. An empty array is let through and decodes to zero cells.
        var key = new SurfaceKey(BlockPos.ZERO, Direction.UP, 256);
        var bad = new BloodNetwork.Films(HOST.server.overworld().dimension().location(), false, 0, List.of(new BloodNetwork.FilmData(key, new byte[100])));
        var packet = Network.encode(bad, true);
        assertThrows(IllegalArgumentException.class, () -> Network.decode(packet));
        var empty = new BloodNetwork.Films(bad.dimension(), false, 0, List.of(new BloodNetwork.FilmData(key, new byte[0])));
        assertEquals(0, ((BloodNetwork.Films) Network.decode(Network.encode(empty, true))).films().getFirst().cells().length);
    }

    @Test
    void framesDrawStainsWithTheLiquidShaderOrTheCompatibleAtlas() {
        freshWorld();
        // A morning sun in the east, low ahead of a player looking east: wet floors glint.
        HOST.command("time set 2000");
        HOST.player.moveTo(0.5, 64, 0.5, -90, 0);
        spawn(EntityType.ZOMBIE, 3.5, 64, 0.5).hurt(playerAttack(), 10);
        HOST.tick(40);
        Draws.clear();
        HOST.client.frame(0);
        List<Draws.Draw> films = Draws.named("hematic_liquid");
        assertFalse(films.isEmpty());
        assertEquals(Hematic.id("liquid").toString(), films.getFirst().shader().getName());
        // The shared config value is saved so the finally block can put it back for later tests.
        var renderer = HematicConfig.RENDERER.get();
        try {
            // Switching to the compatible renderer must move stains to the compatible batch and
            // add the wet gloss pass.
            HematicConfig.RENDERER.set(HematicConfig.Renderer.COMPATIBLE);
            Draws.clear();
            HOST.client.frame(0);
            assertFalse(Draws.named("hematic_compatible").isEmpty(), "compatible renderer");
            assertFalse(Draws.named("hematic_wet_gloss").isEmpty(), "with wet gloss");
        } finally {
            HematicConfig.RENDERER.set(renderer);
        }
    }

    @Test
    @Tag("mods")
    void aShaderPackInUseDrawsStainsWithTheCompatibleAtlas() {
        freshWorld();
        spawn(EntityType.ZOMBIE, 0.5, 64, 3.5).hurt(playerAttack(), 10);
        HOST.tick(40);
        try {
            // Switching a shader pack on must make stains fall back to the compatible batch. The
            // finally block switches it off so that other tests keep the liquid shader.
            IrisApi.getInstance().setShaderPack(true, 0);
            Draws.clear();
            HOST.client.frame(0);
            assertFalse(Draws.named("hematic_compatible").isEmpty());
        } finally {
            IrisApi.getInstance().setShaderPack(false, 0);
        }
    }

    @Test
    void dropsJetsWaterBloodAndGlowingPigmentsAreDrawn() {
        ServerLevel level = freshWorld();
        var magma = spawn(EntityType.MAGMA_CUBE, 0.5, 64, 4.5);
        magma.hurt(playerAttack(), 10);
        HOST.tick(1);
        Draws.clear();
        HOST.client.frame(0);
        ResourceLocation stream = Hematic.id("textures/effect/stream.png");
        // Drops in flight are told apart from films by the stream texture in the liquid batches'
        // first texture slot.
        assertTrue(Draws.named("hematic_liquid").stream().anyMatch(d -> stream.equals(d.textures()[0])), "flying drops");
        HOST.tick(60);
        Draws.clear();
        HOST.client.frame(0);
        // LightTexture.block takes the block-light part of a vertex's packed light. Any vertex
        // with block light above zero shows that magma blood is drawn glowing.
        assertTrue(Draws.named("hematic_liquid").stream().flatMap(d -> d.vertices().stream())
                .anyMatch(v -> LightTexture.block(v.light) > 0), "magma blood glows");
        // A second pool, at x from -3 to 3 and z from 8 to 12, which the zombie at z 10.5 stands
        // in.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-3, 63, 8), new BlockPos(3, 63, 12)))
            level.setBlockAndUpdate(p, Blocks.WATER.defaultBlockState());
        spawn(EntityType.ZOMBIE, 0.5, 63.2, 10.5).hurt(playerAttack(), 10);
        HOST.tick(10);
        Draws.clear();
        HOST.client.frame(0);
        assertFalse(Draws.named("hematic_dissolved").isEmpty(), "blood in water");
    }

    @Test
    void coatsAreDrawnOnceOnEntitiesAndOnTheFirstPersonArm() {
        freshWorld();
        var zombie = spawn(EntityType.ZOMBIE, 0.5, 64, 3.5);
        zombie.hurt(playerAttack(), 10);
        HOST.tick(2);
        Draws.clear();
        HOST.client.frame(0);
        // The coat is drawn with the same render type as the zombie model. Its vertex count must
        // therefore equal the model's exactly: a count twice as large would mean a double draw.
        int body = Draws.named("entity_cutout_no_cull").stream().filter(d -> d.textures()[0].getPath().startsWith("textures/entity/zombie"))
                .mapToInt(d -> d.vertices().size()).sum();
        assertEquals(body, coatVertices(), "one blood layer over the zombie's model");
        // With the zombie gone, any coat batch after the coat command can only come from the
        // first-person arm.
        zombie.discard();
        HOST.command("hematic coat");
        HOST.tick(2);
        Draws.clear();
        HOST.client.frame(0);
        assertTrue(coatVertices() > 0, "the coated arm in first person");
    }

    @Test
    void manyCoatsInViewKeepTheirTexturesFromFrameToFrame() {
        ServerLevel level = freshWorld();
        for (int i = 0; i < 100; i++) {
            // Lays out a 10 by 10 grid. Integer division sets the row, so for i equal to 23, x is
            // -1.5 and z is 8.5.
            var zombie = spawn(EntityType.ZOMBIE, i % 10 - 4.5, 64, 6.5 + i / 10);
            BloodWorld.get(level).coat(zombie, zombie.getBoundingBox().getCenter(), 8f);
        }
        HOST.tick(1);
        Set<ResourceLocation> textures = new HashSet<>();
        // Across twelve frames, exactly 100 distinct textures means each coat kept one texture. A
        // texture freed and made again under a new name would push the count above 100.
        for (int frame = 0; frame < 12; frame++) textures.addAll(coatTextures());
        assertEquals(100, textures.size(), "one texture a coat, none closed and made again");
    }

    @Test
    void aResourceReloadDropsTheCachedCoatTextures() {
        freshWorld();
        spawn(EntityType.ZOMBIE, 0.5, 64, 3.5).hurt(playerAttack(), 10);
        HOST.tick(2);
        Set<ResourceLocation> before = coatTextures();
        // Two frames in a row must show the same texture names, which means coat textures are
        // cached between frames.
        assertEquals(before, coatTextures(), "kept from frame to frame");
        client().reloadResourcePacks();
        // After the reload the count must stay the same while every name is new, which shows the
        // old cache was dropped and rebuilt.
        Set<ResourceLocation> after = coatTextures();
        assertEquals(before.size(), after.size());
        assertTrue(after.stream().noneMatch(before::contains), "made anew");
    }

    @Test
    void chunksTheClientLeavesBehindDropTheirFilms() {
        freshWorld();
        spawn(EntityType.ZOMBIE, 0.5, 64, 3.5).hurt(playerAttack(), 10);
        HOST.tick(40);
        assertFalse(ClientBlood.FILMS.isEmpty());
        // A teleport 400 blocks away moves the client off the stained chunks, and one tick later
        // its film store must be empty.
        HOST.command("tp 400.5 64 0.5 0 0");
        HOST.tick(1);
        assertTrue(ClientBlood.FILMS.isEmpty());
    }

    /** The coat textures drawn in a frame. */
    private static Set<ResourceLocation> coatTextures() {
        // Draws is cleared first so that only this frame's batches are read.
        Draws.clear();
        HOST.client.frame(0);
        return coatDraws().map(d -> d.textures()[0]).collect(Collectors.toSet());
    }

    private static int coatVertices() {
        return coatDraws().mapToInt(d -> d.vertices().size()).sum();
    }

    private static Stream<Draws.Draw> coatDraws() {
        return Draws.named("entity_cutout_no_cull").stream().filter(d -> d.textures()[0].getPath().startsWith("dynamic/hematic/coat"));
    }
}
