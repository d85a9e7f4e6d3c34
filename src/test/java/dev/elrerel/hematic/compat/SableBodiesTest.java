/*
 * Checks blood on bodies assembled from world blocks. Films and wet fronts are keyed by positions
 * in the body's plot, and the tests follow how they ride, run and wash as the body's pose turns
 * and drifts. They also check how traces pick the nearest surface, how films reach only clients
 * that track a body, what removal and unloading do, and how stains follow blocks through assembly
 * and placement. The helpers map world blocks to plot blocks through the inverse of the logical
 * pose, land blood straight onto a face, and sum film and wet-front reserve from the server store.
 */
package dev.elrerel.hematic.compat;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static dev.elrerel.hematic.TestHost.received;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.elrerel.hematic.BloodNetwork;
import dev.elrerel.hematic.BloodWorld;
import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.SurfaceKey;
import dev.elrerel.hematic.client.ClientBlood;
import dev.elrerel.hematic.core.Ballistics;
import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper.AssemblyTransform;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import standin.Draws;

/** Blood on Sable's physics bodies: stains that ride them, traces, sync, removal and assembly. */
@Tag("mods")
class SableBodiesTest {
    private static BloodWorld world() {
        return BloodWorld.get(HOST.server.overworld());
    }

    /** A body assembled from stone set at the given places. */
    private static ServerSubLevel body(ServerLevel level, BlockPos... blocks) {
        // Assembly takes blocks already in the level, so each place is set to stone first. The
        // returned body then holds those blocks in its own plot.
        for (BlockPos p : blocks) level.setBlockAndUpdate(p, Blocks.STONE.defaultBlockState());
        return SubLevelAssemblyHelper.assemble(level, List.of(blocks));
    }

    /** The block of the body's plot that stands at a world block. */
    private static BlockPos local(ServerSubLevel body, BlockPos world) {
        // The world block's centre is mapped back through the current pose, so this must be called
        // before the pose is changed, or with the block's new world place afterwards.
        return BlockPos.containing(body.logicalPose().transformPositionInverse(Vec3.atCenterOf(world)));
    }

    /** Lands blood on a face of a block, given in the body's plot when it is one, at the face's middle. */
    private static void land(BlockPos pos, Direction face, float amount) {
        // The hit point is offset half a block along the face normal: UP on (0, 66, 3) gives (0.5,
        // 67, 3.5).
        Vec3 at = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.5));
        world().deposit(new BlockHitResult(at, face, pos, false), amount, Vec3.ZERO, 7L, 0);
    }

    private static float film(BlockPos pos, Direction face) {
        float total = 0;
        // A face may be spread over several keys, so every entry with this position and face is
        // added. A face with no film gives 0.
        for (var e : world().store.films.entrySet())
            if (e.getKey().pos().equals(pos) && e.getKey().face() == face) total += e.getValue().total();
        return total;
    }

    /** The film on a face with the wet fronts still running on it. */
    private static float wet(BlockPos pos, Direction face) {
        float total = film(pos, face);
        // Adding each running front's reserve lets amounts be compared before and after a front is
        // folded into a film.
        for (var f : world().store.flows) if (f.key.pos().equals(pos) && f.key.face() == face) total += f.reserve;
        return total;
    }

    private static void fall(Vec3 from, double speed, float volume, UUID ragdoll) {
        // One drop falls straight down at the given speed. A null ragdoll spawns it as ordinary
        // drops; otherwise it is spawned detached and owned by that UUID.
        var drops = new ArrayList<>(List.of(new Ballistics.Drop(from.x, from.y, from.z, 0, -speed, 0, volume)));
        if (ragdoll == null) world().spawn(drops, -1, from);
        else world().spawnDetached(drops, ragdoll, from);
    }

    @Test
    void stainsOnAMovingBodyStayOnItRunByItsDownAndLeaveWithItsVelocity() {
        ServerLevel level = freshWorld();
        ServerSubLevel body = body(level, new BlockPos(0, 66, 3), new BlockPos(0, 66, 4));
        BlockPos end = local(body, new BlockPos(0, 66, 3));
        // Falling from y 68 at 0.4 a step, the drop reaches the body's top at y 67 within the 4
        // ticks.
        fall(new Vec3(0.5, 68, 3.1), 0.4, 3, null);
        HOST.tick(4);
        assertTrue(film(end, Direction.UP) > 2, "landed in the body's plot");
        // The body turns its top to face the player (north), its north end now lowest, and drifts east at 2 blocks a second.
        body.logicalPose().orientation().rotateX(-Math.PI / 2);
        // Linear velocity is in blocks per second, and runners leave with it per tick: 2 / 20 =
        // 0.1, the vx asserted below.
        body.getLinearVelocity().set(2, 0, 0);
        // Clearing the loopback lets received see only the packets sent during the 20 ticks after
        // the turn.
        HOST.loopback.sentToClient.clear();
        HOST.tick(20);
        assertTrue(film(end, Direction.UP) > 2, "still on the body");
        List<BloodNetwork.Drops> sent = received("drops");
        List<Ballistics.Drop> runners = sent.stream().flatMap(d -> d.drops().stream()).toList();
        // The turned top is now a wall, so its front runs off the north end, the lowest edge,
        // leaving as a single drop below y 65.5.
        assertEquals(1, runners.size(), "the wet front ran off the lower edge");
        assertEquals(0.1, runners.getFirst().vx, 1e-6, "with the body's velocity");
        assertTrue(runners.getFirst().y < 65.5, "below the turned face");
        // Draw vertices are camera-relative, so the eye position is added back. Each quad is four
        // consecutive vertices, and one quad must lie wholly at z 3.5, x 1.9–2.9 and y 65.5–66.5,
        // within 0.01.
        Vec3 eye = HOST.client.minecraft.player.getEyePosition(0);
        Draws.clear();
        HOST.client.frame(0);
        // A quad drawn where the body stood at the start of the tick: its turned top at z = 3.5, x 1.9 to 2.9.
        assertTrue(Draws.named("hematic_liquid").stream().anyMatch(d -> IntStream.range(0, d.vertices().size() / 4).anyMatch(q ->
                d.vertices().subList(4 * q, 4 * q + 4).stream().allMatch(v -> Math.abs(v.z + eye.z - 3.5) < 0.01
                        && v.x + eye.x > 1.89 && v.x + eye.x < 2.91 && v.y + eye.y > 65.49 && v.y + eye.y < 66.51))), "drawn on the body");
    }

    @Test
    void rainAndWaterWashABodysFacesByWhereTheyFaceInTheWorld() {
        ServerLevel level = freshWorld();
        ServerSubLevel body = body(level, new BlockPos(0, 66, 3));
        BlockPos block = local(body, new BlockPos(0, 66, 3));
        land(block, Direction.UP, 0.5f);
        land(block, Direction.NORTH, 0.5f);
        // Turned so that its top faces north and its north face the ground.
        body.logicalPose().orientation().rotateX(-Math.PI / 2);
        // The rain setting is restored in finally, so a failed assertion cannot leave rain or the
        // 5-second value for later tests. 200 ticks is 10 seconds, twice that value.
        int rain = HematicConfig.RAIN_SECONDS.get();
        try {
            HematicConfig.RAIN_SECONDS.set(5);
            level.setRaining(true);
            HOST.tick(200);
        } finally {
            level.setRaining(false);
            HematicConfig.RAIN_SECONDS.set(rain);
        }
        assertEquals(0, film(block, Direction.UP), "rain runs off the top, now a wall");
        assertTrue(film(block, Direction.NORTH) > 0.3, "and misses the north face, now underneath");
        // Water fills the 3×3 layer at y 65. Lowering the body half a block then dips its north
        // face, now underneath, into it.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-1, 65, 2), new BlockPos(1, 65, 4)))
            level.setBlockAndUpdate(p, Blocks.WATER.defaultBlockState());
        body.logicalPose().position().sub(0, 0.5, 0);
        HOST.tick(100);
        assertEquals(0, film(block, Direction.NORTH), "water washes the face lowered into it");
    }

    @Test
    void tracesHitTheNearestBodyOrBlockAndPassTheRagdollOfTheirOwnOwner() {
        ServerLevel level = freshWorld();
        // A ragdoll with one part (owned by its player) above a crate, and a world block above the crate's other end.
        ServerSubLevel ragdoll = body(level, new BlockPos(0, 67, 3), new BlockPos(1, 67, 3));
        ServerSubLevel crate = body(level, new BlockPos(0, 64, 3), new BlockPos(3, 64, 3));
        level.setBlockAndUpdate(new BlockPos(3, 66, 3), Blocks.STONE.defaultBlockState());
        UUID owner = UUID.randomUUID();
        var part = new RagdollPartBlockEntity(local(ragdoll, new BlockPos(1, 67, 3)), Blocks.STONE.defaultBlockState());
        level.setBlockEntity(part);
        part.configure(new GameProfile(owner, "ragdoll"), RagdollPartBlockEntity.BodyPart.TORSO, false);
        // Each drop falls 4.5 blocks in its first step, down to the floor.
        fall(new Vec3(0.5, 68.2, 3.5), 4.5, 1, null);
        // From left to right: the ordinary drop at x 0.5 meets the ragdoll at y 67 first; the
        // owner's drop passes the ragdoll and lands on the crate's top at y 64; at x 3.5 the world
        // stone at y 66 is nearer than the crate.
        fall(new Vec3(0.5, 68.2, 3.5), 4.5, 1, owner);
        fall(new Vec3(3.5, 68.2, 3.5), 4.5, 1, null);
        HOST.tick(3);
        assertTrue(film(local(ragdoll, new BlockPos(0, 67, 3)), Direction.UP) > 0.5, "the nearest body takes a drop");
        assertTrue(film(local(crate, new BlockPos(0, 64, 3)), Direction.UP) > 0.5, "the owner's blood passes its ragdoll");
        assertTrue(film(new BlockPos(3, 66, 3), Direction.UP) > 0.5, "a nearer world block beats a body");
        assertEquals(0, film(local(crate, new BlockPos(3, 64, 3)), Direction.UP));
        assertEquals(0, film(new BlockPos(0, 63, 3), Direction.UP), "and the floor under the crate stays clean");
    }

    @Test
    void filmsOfABodyGoToItsTrackersAndAreResentTwoChunksATickWhenTrackingStarts() {
        ServerLevel level = freshWorld();
        // A body whose three blocks lie in three chunks of its plot, near the player.
        ServerSubLevel body = body(level, new BlockPos(0, 66, 6), new BlockPos(16, 66, 6), new BlockPos(32, 66, 6));
        HOST.tick(1);
        // Blood is landed on the plot blocks, found from the pose before any move. One tick before
        // and two after give the films time to be sent to the tracking client.
        for (int x = 0; x <= 32; x += 16) land(local(body, new BlockPos(x, 66, 6)), Direction.UP, 0.02f);
        HOST.tick(2);
        List<SurfaceKey> keys = List.copyOf(world().store.films.keySet());
        assertEquals(3, keys.stream().map(SurfaceKey::chunk).distinct().count());
        assertTrue(ClientBlood.FILMS.keySet().containsAll(keys), "sent to the player tracking the body");
        // Out of the player's range: the client lets the body and its films go; the server keeps them.
        body.logicalPose().position().add(0, 0, 200);
        HOST.tick(1);
        assertTrue(ClientBlood.FILMS.keySet().stream().noneMatch(keys::contains));
        HOST.loopback.sentToClient.clear();
        // At +200 the middle block's plot block is found from its new world place, (16, 66, 206).
        land(local(body, new BlockPos(16, 66, 206)), Direction.UP, 0.02f);
        HOST.tick(2);
        assertTrue(received("films").isEmpty(), "not sent to a player who does not track the body");
        // Moving back brings the body into range again. The three chunks are resent as reset
        // packets, two in the first tick and one in the next, giving [2, 1].
        body.logicalPose().position().add(0, 0, -200);
        List<Integer> perTick = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            HOST.loopback.sentToClient.clear();
            HOST.tick(1);
            List<BloodNetwork.Films> films = received("films");
            perTick.add((int) films.stream().filter(BloodNetwork.Films::reset).count());
        }
        assertEquals(List.of(2, 1), perTick, "whole chunks, two a tick");
        assertTrue(ClientBlood.FILMS.keySet().containsAll(keys), "resent once tracked again");
    }

    @Test
    void aRemovedBodyTakesItsFilmsAndFlowsOnBothSidesAndAnUnloadedOneLeavesThem() {
        ServerLevel level = freshWorld();
        ServerSubLevel removed = body(level, new BlockPos(0, 66, 3));
        ServerSubLevel unloaded = body(level, new BlockPos(3, 66, 3));
        land(local(removed, new BlockPos(0, 66, 3)), Direction.UP, 2);
        land(local(unloaded, new BlockPos(3, 66, 3)), Direction.UP, 2);
        HOST.tick(2);
        var store = world().store;
        // The removed body's films are picked out by asking which body contains each key's
        // position.
        List<SurfaceKey> gone = store.films.keySet().stream().filter(k -> Sable.HELPER.getContaining(level, k.pos()) == removed).toList();
        assertFalse(gone.isEmpty());
        assertTrue(ClientBlood.FILMS.keySet().containsAll(gone));
        assertTrue(store.flows.stream().anyMatch(f -> gone.contains(f.key)), "a wet front still runs");
        var container = SubLevelContainer.getContainer(level);
        // REMOVED clears films and flows on both server and client. UNLOADED keeps the other
        // body's film on the server.
        container.removeSubLevel(removed, SubLevelRemovalReason.REMOVED);
        container.removeSubLevel(unloaded, SubLevelRemovalReason.UNLOADED);
        HOST.tick(1);
        assertTrue(gone.stream().noneMatch(store.films::containsKey));
        assertTrue(store.flows.stream().noneMatch(f -> gone.contains(f.key)));
        assertTrue(gone.stream().noneMatch(ClientBlood.FILMS::containsKey), "gone from the client too");
        assertTrue(film(local(unloaded, new BlockPos(3, 66, 3)), Direction.UP) > 1, "kept for when it loads again");
    }

    @Test
    void movedBlocksCarryTheirStainsAndFrontsToTheirNewFacesAndMergeWithFilmsThere() {
        ServerLevel level = freshWorld();
        BlockPos crate = new BlockPos(0, 66, 3), ground = new BlockPos(4, 66, 3);
        level.setBlockAndUpdate(ground, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(crate, Blocks.STONE.defaultBlockState());
        land(crate, Direction.UP, 1);
        land(crate, Direction.NORTH, 0.5f);
        land(ground, Direction.UP, 1);
        float top = wet(crate, Direction.UP), side = wet(crate, Direction.NORTH), below = film(ground, Direction.UP);
        // Assembly moves the crate into a plot, and its stains go with it. The running top front
        // is folded into the film, so the film equals the earlier wet total.
        ServerSubLevel body = SubLevelAssemblyHelper.assemble(level, List.of(crate));
        BlockPos inPlot = local(body, crate);
        assertEquals(top, film(inPlot, Direction.UP), 1e-3, "carried into the body's plot, its wet front folded in");
        assertEquals(side, film(inPlot, Direction.NORTH), 1e-3);
        // The body is set down on the ground block, turned a quarter (north to east).
        BlockPos turned = new AssemblyTransform(level, Vec3i.ZERO, 1).apply(inPlot);
        SubLevelAssemblyHelper.moveBlocks(level, new AssemblyTransform(level, ground.subtract(turned), 1), List.of(inPlot));
        // The ground's own 1 and the carried top add up, and the quarter turn maps the north face
        // to east.
        assertEquals(top + below, film(ground, Direction.UP), 1e-3, "merged with the ground's film");
        assertEquals(side, film(ground, Direction.EAST), 1e-3, "the north face turned east");
        assertTrue(world().store.films.keySet().stream().noneMatch(k -> k.pos().equals(inPlot)));
        // The crate's fronts were folded in during assembly, so only the ground's front can still
        // be running.
        assertTrue(world().store.flows.stream().noneMatch(f -> !f.key.pos().equals(ground)), "only the ground's own front runs");
    }
}
