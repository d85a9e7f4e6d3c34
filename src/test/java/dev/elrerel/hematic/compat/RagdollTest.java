/*
 * Builds ragdoll bodies by hand and checks how blood treats them. Each body is allocated, stone
 * with a part block entity is placed in its plot, and the parts are configured. The checks cover
 * coats carried by and synced from player parts, deposits and arrow hits routed to the owner or to
 * the anchor part, bleeding and dripping, drying and washing of a corpse's own coat, and traces
 * that skip only the owner's ragdoll. A part's blood state appears under SableBlood.DATA once it
 * is both placed and configured, in either order.
 */
package dev.elrerel.hematic.compat;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static dev.elrerel.hematic.TestHost.massNear;
import static dev.elrerel.hematic.TestHost.received;
import static dev.elrerel.hematic.TestHost.spawn;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.elrerel.hematic.BloodNetwork;
import dev.elrerel.hematic.BloodWorld;
import dev.elrerel.hematic.Coating;
import dev.elrerel.hematic.FluidTrace;
import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity;
import dev.leo.sableplayerragdoll.mob.block.entity.MobRagdollPartBlockEntity;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Ragdolls of the ragdoll mod: bodies whose plots hold part block entities, as that mod makes them. */
public class RagdollTest {
    /** A player's ragdoll: a head part over a torso part. */
    public record Ragdoll(ServerSubLevel body, RagdollPartBlockEntity head, RagdollPartBlockEntity torso) {
    }

    /** A player's ragdoll with the middle of its torso at the point, its parts placed and configured as the ragdoll mod does. */
    public static Ragdoll playerRagdoll(ServerLevel level, UUID owner, Vec3 at, boolean corpse) {
        // The torso takes the plot's middle block, whose centre body() put at the given point, and
        // the head the block above. In world space the head therefore sits one block above at.
        ServerSubLevel body = body(level, at);
        var torso = place(level, new RagdollPartBlockEntity(middle(body), Blocks.STONE.defaultBlockState()));
        // Both parts get the same owner profile, so the coat they carry and the traces they stop
        // belong to that owner. corpse true is used where the player is gone and the part keeps
        // the coat itself.
        torso.configure(new GameProfile(owner, "Dev"), RagdollPartBlockEntity.BodyPart.TORSO, corpse);
        var head = place(level, new RagdollPartBlockEntity(middle(body).above(), Blocks.STONE.defaultBlockState()));
        head.configure(new GameProfile(owner, "Dev"), RagdollPartBlockEntity.BodyPart.HEAD, corpse);
        return new Ragdoll(body, head, torso);
    }

    /** A mob's ragdoll: a body part, its render anchor, under a head part. */
    public record MobRagdoll(ServerSubLevel body, MobRagdollPartBlockEntity anchor, MobRagdollPartBlockEntity head) {
    }

    /**
     * The BODY part, configured with the last argument true, is the anchor that gets tracking
     * data. The HEAD part, configured with false, gets none, and deposits on it are routed to the
     * anchor.
     */
    public static MobRagdoll mobRagdoll(ServerLevel level, UUID mob, Vec3 at) {
        ServerSubLevel body = body(level, at);
        var anchor = place(level, new MobRagdollPartBlockEntity(middle(body), Blocks.STONE.defaultBlockState()));
        anchor.configure(mob, MobRagdollPartBlockEntity.Role.BODY, "body", true);
        var head = place(level, new MobRagdollPartBlockEntity(middle(body).above(), Blocks.STONE.defaultBlockState()));
        head.configure(mob, MobRagdollPartBlockEntity.Role.HEAD, "head", false);
        return new MobRagdoll(body, anchor, head);
    }

    /** A body whose plot's middle block (high above the plot's own ground) has its centre at the point. */
    private static ServerSubLevel body(ServerLevel level, Vec3 at) {
        // The body is allocated at the identity pose. Its plot exists only after allocation, so
        // the middle block can be worked out only now.
        ServerSubLevel body = SubLevelContainer.getContainer(level).allocate(new Pose3d());
        Vec3 middle = Vec3.atCenterOf(middle(body));
        // With position set to at and the rotation point set to the middle block's centre, that
        // centre lands at at. lastPose is copied so the first tick sees no jump from an earlier
        // pose.
        body.logicalPose().position().set(at.x, at.y, at.z);
        body.logicalPose().rotationPoint().set(middle.x, middle.y, middle.z);
        body.lastPose().set(body.logicalPose());
        return body;
    }

    private static BlockPos middle(SubLevel body) {
        // For a plot whose origin chunk starts at x 32, z 48, this gives (40, 100, 56).
        ChunkPos origin = body.getPlot().getOrigin();
        return new BlockPos(origin.getMinBlockX() + 8, 100, origin.getMinBlockZ() + 8);
    }

    private static <T extends BlockEntity> T place(ServerLevel level, T part) {
        // The stone goes in first because a block entity needs a block at its position. Flag 3
        // notifies neighbours and sends the change to clients.
        level.setBlock(part.getBlockPos(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlockEntity(part);
        return part;
    }

    /**
     * An arrow of base damage 10 into the part from the north, then a tick. The host's clips stay
     * out of bodies, so it flies in the body's own block space.
     */
    private static void shoot(ServerLevel level, BlockPos part) {
        // The arrow starts 1.5 blocks north of the part's centre (lower z) and flies south (+z) at
        // speed 3 with no spread. It reaches the part within the single tick that follows.
        Arrow arrow = EntityType.ARROW.create(level);
        arrow.setBaseDamage(10);
        arrow.moveTo(part.getX() + .5, part.getY() + .5, part.getZ() - 1.5, 0, 0);
        arrow.shoot(0, 0, 1, 3, 0);
        level.addFreshEntity(arrow);
        HOST.tick(1);
    }

    /**
     * An untracked part yields an empty compound here, so reading its keys gives 0, false or an
     * empty array rather than failing.
     */
    private static CompoundTag data(BlockEntity part) {
        return part.getPersistentData().getCompound(SableBlood.DATA);
    }

    @Test
    @Tag("mods")
    void aPlayersRagdollCarriesItsCoatTakesBloodAndBleedsWhereAnArrowHits() {
        ServerLevel level = freshWorld();
        BloodWorld world = BloodWorld.get(level);
        // The player is coated and ragdolled before the parts exist, so configuring them copies
        // the player's live coat.
        HOST.command("hematic coat");
        RagdollAPI.setRagdolled(HOST.player, true);
        Coating coat = world.coating(HOST.player);
        Vec3 at = new Vec3(0.5, 64.5, 4.5);
        Ragdoll ragdoll = playerRagdoll(level, HOST.player.getUUID(), at, false);
        // Configured parts carry the owner's coat and send it to the player nearby.
        assertArrayEquals(coat.packed(), data(ragdoll.head()).getByteArray("regions"));
        // Several ragdoll_coat packets may go out while parts are placed and configured, so the
        // last one for the head's block is the one checked.
        BloodNetwork.RagdollCoat sent = received("ragdoll_coat").stream().map(p -> (BloodNetwork.RagdollCoat) p)
                .filter(p -> p.block().equals(ragdoll.head().getBlockPos())).toList().getLast();
        assertEquals(ragdoll.body().getUniqueId(), sent.body());
        assertEquals(HOST.player.getUUID(), sent.owner());

        // Blood landing on the head coats the owner's head.
        float head = coat.mass[0];
        BlockPos headPos = ragdoll.head().getBlockPos();
        // A deposit of 3 on the top of the head part goes wholly to region 0 of the owner's coat.
        world.deposit(new BlockHitResult(Vec3.atCenterOf(headPos).add(0, .5, 0), Direction.UP, headPos, false), 3, Vec3.ZERO, 1L);
        assertEquals(head + 3, coat.mass[0], 1e-4);

        // An arrow in the torso.
        BlockPos torsoPos = ragdoll.torso().getBlockPos();
        float torso = coat.mass[1];
        shoot(level, torsoPos);
        // The hit is resolved with the tick's blood: a fifth coats the owner, most sprays off, some is kept to bleed.
        assertEquals(torso + 2, coat.mass[1], 1e-4);
        assertEquals(1.5f, data(ragdoll.torso()).getFloat("bleed"), 1e-4);
        List<BloodNetwork.Drops> spray = received("drops");
        // The spray goes out as detached drops carrying the owner's UUID, the same owner whose
        // ragdoll traces skip in the last test here.
        assertEquals(HOST.player.getUUID(), spray.getLast().detachedOwner());
        HOST.tick(40);
        // It drips away onto the ground below.
        assertTrue(data(ragdoll.torso()).getFloat("bleed") < 0.5f);
        assertTrue(massNear(at, 3) > 0);
    }

    @Test
    @Tag("mods")
    void aMobRagdollIsTrackedAndCoatedThroughItsAnchorPart() {
        ServerLevel level = freshWorld();
        BloodWorld world = BloodWorld.get(level);
        Zombie zombie = spawn(EntityType.ZOMBIE, 3.5, 64, 8.5);
        MobRagdoll ragdoll = mobRagdoll(level, zombie.getUUID(), new Vec3(0.5, 64.5, 8.5));
        assertFalse(ragdoll.head().getPersistentData().contains(SableBlood.DATA), "only the anchor part is tracked");
        BlockPos head = ragdoll.head().getBlockPos();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(head).add(0, .5, 0), Direction.UP, head, false);
        // Blood on any part goes to the anchor; a mob that isn't ragdolled keeps its own coat, so the anchor's copy takes it.
        world.deposit(hit, 4, Vec3.ZERO, 1L);
        assertEquals(4, new Coating(data(ragdoll.anchor()).getCompound("coat")).mass[1], 1e-4);
        assertTrue(data(ragdoll.anchor()).getBoolean("frozen"));
        assertEquals(0, world.coating(zombie).total());
        // While it is ragdolled, the blood coats the mob itself.
        RagdollAPI.setRagdolled(zombie, true);
        // Once the zombie is ragdolled, the same deposit goes to its live coat. The anchor's
        // regions are refreshed from that coat, and the sync packet now reports frozen false.
        world.deposit(hit, 4, Vec3.ZERO, 1L);
        assertEquals(4, world.coating(zombie).mass[1], 1e-4);
        assertArrayEquals(world.coating(zombie).packed(), data(ragdoll.anchor()).getByteArray("regions"));
        assertFalse(((BloodNetwork.RagdollCoat) received("ragdoll_coat").getLast()).frozen());
        // So does an arrow in any part: it sprays, coats and bleeds from the anchor.
        float body = world.coating(zombie).mass[1];
        // The arrow strikes the head part, yet the coat gains 2 and the anchor, not the head,
        // holds bleed 1.5, the same split as the player's torso.
        shoot(level, head);
        assertEquals(body + 2, world.coating(zombie).mass[1], 1e-4);
        assertEquals(1.5f, data(ragdoll.anchor()).getFloat("bleed"), 1e-4);
        // A part loaded back with its setup is tracked as soon as it is placed.
        var reloaded = new MobRagdollPartBlockEntity(ragdoll.anchor().getBlockPos(), Blocks.STONE.defaultBlockState());
        reloaded.configure(zombie.getUUID(), MobRagdollPartBlockEntity.Role.BODY, "body", true);
        level.setBlockEntity(reloaded);
        assertEquals(zombie.getUUID(), data(reloaded).getUUID("owner"));
    }

    @Test
    @Tag("mods")
    void aCorpsesOwnCoatDriesAndWashesOffInWater() {
        ServerLevel level = freshWorld();
        Vec3 at = new Vec3(0.5, 64.5, 8.5);
        // Its player is gone, so the ragdoll keeps the coat itself.
        Ragdoll ragdoll = playerRagdoll(level, UUID.randomUUID(), at, true);
        BlockPos torso = ragdoll.torso().getBlockPos();
        // 6 lands on the torso's north face. After 40 ticks the mass is still 6 but the wet amount
        // is below 6: the coat has partly dried without losing blood.
        BloodWorld.get(level).deposit(new BlockHitResult(Vec3.atCenterOf(torso), Direction.NORTH, torso, false), 6, Vec3.ZERO, 1L);
        HOST.tick(40);
        Coating coat = new Coating(data(ragdoll.torso()).getCompound("coat"));
        assertEquals(6, coat.mass[1], 1e-4);
        assertTrue(coat.wet[1] < 6);
        int dissolves = received("dissolves").size();
        // Water is placed at the block holding at, where the torso stands in world space. After 20
        // ticks, 30% is washed off, leaving 6 × 0.7 = 4.2, and further dissolve packets have been
        // sent.
        level.setBlockAndUpdate(BlockPos.containing(at), Blocks.WATER.defaultBlockState());
        HOST.tick(20);
        assertEquals(6 * .7f, new Coating(data(ragdoll.torso()).getCompound("coat")).mass[1], 1e-3);
        assertTrue(received("dissolves").size() > dissolves);
    }

    @Test
    @Tag("mods")
    void bloodTracesPassThroughTheOwnersOwnRagdollOnly() {
        ServerLevel level = freshWorld();
        UUID owner = UUID.randomUUID();
        Ragdoll ragdoll = playerRagdoll(level, owner, new Vec3(0.5, 64.5, 4.5), false);
        Vec3 from = new Vec3(0.5, 67, 4.5), to = new Vec3(0.5, 63.5, 4.5);
        // The trace falls from y 67 to 63.5 through head and torso. For the owner it passes both
        // parts and stops at the ground block (0, 63, 4); for any other UUID it stops at the head.
        assertEquals(new BlockPos(0, 63, 4), FluidTrace.trace(level, from, to, owner).hit().getBlockPos());
        assertEquals(ragdoll.head().getBlockPos(), FluidTrace.trace(level, from, to, UUID.randomUUID()).hit().getBlockPos());
    }
}
