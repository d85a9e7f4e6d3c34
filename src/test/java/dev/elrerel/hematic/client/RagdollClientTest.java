/*
 * Checks that ragdoll pieces are drawn with the blood coat. A coated, ragdolled player must give
 * as many coat vertices as skin vertices. The player ragdoll is then removed and a zombie's mob
 * ragdoll is given one quad and bloodied through the world's deposit. In that second check the
 * coat must match every zombie-texture vertex, and the ragdoll layer's own texture must never
 * reach the direct batch. Each check ticks first, clears the recorded draws, renders a single
 * frame and sums vertices per texture prefix.
 */
package dev.elrerel.hematic.client;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static dev.elrerel.hematic.TestHost.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elrerel.hematic.BloodWorld;
import dev.elrerel.hematic.compat.RagdollTest;
import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.mob.block.entity.MobRagdollPartBlockEntity;
import dev.leo.sableplayerragdoll.mob.client.MobRagdollLayerRenderer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import standin.Draws;

class RagdollClientTest {
    @Test
    @Tag("mods")
    void ragdollPartsAreDrawnWithTheirCoats() {
        ServerLevel level = freshWorld();
        // A held item keeps the first-person arm, with its skin and coat, out of the frame.
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        HOST.command("hematic coat");
        RagdollAPI.setRagdolled(HOST.player, true);
        var player = RagdollTest.playerRagdoll(level, HOST.player.getUUID(), new Vec3(0.5, 64.5, 4.5), false);
        // Two ticks pass before drawing so the ragdoll parts and their coat are in place. Clearing
        // right before the frame leaves only that frame's draws to count.
        HOST.tick(2);
        Draws.clear();
        HOST.client.frame(0);
        // Each part is drawn as its piece of the player model, and the blood layer coats the piece it is handed.
        int skin = vertices("textures/entity/player/wide/steve.png");
        assertTrue(skin > 0);
        // Equal totals mean each skin draw of a part is matched by a coat draw with the same
        // vertex count, so no piece goes uncoated and none is coated twice.
        assertEquals(skin, vertices("dynamic/hematic/coat"));

        // The coat prefix is shared by every coated model, so the player's body is removed first
        // to keep its coat vertices out of the zombie's counts below.
        SubLevelContainer.getContainer(level).removeSubLevel(player.body(), SubLevelRemovalReason.REMOVED);
        HOST.tick(1);
        Zombie zombie = spawn(EntityType.ZOMBIE, 3.5, 64, 8.5);
        var mob = RagdollTest.mobRagdoll(level, zombie.getUUID(), new Vec3(0.5, 64.5, 8.5));
        // A flat 8 by 8 square in the z = 0 plane with corners at ±4, running round with
        // coordinates from 0 to 1; as the one quad of the anchor's model it is all the ragdoll
        // draws of itself.
        var corners = List.of(new MobRagdollPartBlockEntity.Vertex(-4, -4, 0, 0, 0), new MobRagdollPartBlockEntity.Vertex(4, -4, 0, 1, 0),
                new MobRagdollPartBlockEntity.Vertex(4, 4, 0, 1, 1), new MobRagdollPartBlockEntity.Vertex(-4, 4, 0, 0, 1));
        mob.anchor().setModel(ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png"),
                List.of(new MobRagdollPartBlockEntity.Quad(corners, 0, 0, -1)), new Quaternionf());
        BlockPos anchor = mob.anchor().getBlockPos();
        // Blood is deposited on the top face at the centre of the anchor part's own block with no
        // velocity, so the ragdoll there is what gets stained.
        BloodWorld.get(level).deposit(new BlockHitResult(Vec3.atCenterOf(anchor), Direction.UP, anchor, false), 8, Vec3.ZERO, 1L);
        HOST.tick(2);
        Draws.clear();
        HOST.client.frame(0);
        // The zombie itself is clean; its ragdoll's quads are coated, and so is the zombie model its replayed blood
        // layer draws, while the blood layer stays out of the direct pass.
        assertEquals(vertices("textures/entity/zombie/zombie.png"), vertices("dynamic/hematic/coat"));
        // Zero vertices under the ragdoll layer's texture in this batch keeps that layer out of
        // the direct pass.
        assertEquals(0, vertices(MobRagdollLayerRenderer.TEXTURE.getPath()));
    }

    private static int vertices(String texture) {
        // Sums vertex counts over every entity_cutout_no_cull draw whose first texture path starts
        // with the prefix, so "dynamic/hematic/coat" gathers every coat texture whatever its
        // suffix; it is 0 when nothing matches.
        return Draws.named("entity_cutout_no_cull").stream().filter(d -> d.textures()[0].getPath().startsWith(texture))
                .mapToInt(d -> d.vertices().size()).sum();
    }
}
