package dev.elrerel.hematic.compat;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.elrerel.hematic.BloodWorld;
import dev.elrerel.hematic.WeaponBlood;
import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ClientHooks;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The mod's mixins, applied by the host's loader, run where their targets run. */
class MixinTest {
    @Test
    @Tag("mods")
    void sableMixinsCaptureRagdollPartsAndCarryStainsIntoAssembledBodies() {
        ServerLevel level = freshWorld();
        // RETURN of the part's configure: the part is captured with its owner.
        var part = new RagdollPartBlockEntity(new BlockPos(5, 64, 5), Blocks.STONE.defaultBlockState());
        level.setBlockEntity(part);
        UUID owner = UUID.randomUUID();
        part.configure(new GameProfile(owner, "ragdoll"), RagdollPartBlockEntity.BodyPart.HEAD, false);
        assertEquals(owner, part.getPersistentData().getCompound(SableBlood.DATA).getUUID("owner"));
        // HEAD and RETURN of Sable's block move: the stain goes with its block into the body.
        BlockPos floor = new BlockPos(0, 63, 3);
        var store = BloodWorld.get(level).store;
        BloodWorld.get(level).deposit(new BlockHitResult(new Vec3(0.5, 64, 3.5), Direction.UP, floor, false), 2, Vec3.ZERO, 7L, 0);
        HOST.tick(2);
        var body = SubLevelAssemblyHelper.assemble(level, List.of(floor));
        assertFalse(store.films.isEmpty());
        assertTrue(store.films.keySet().stream().allMatch(k -> Sable.HELPER.getContaining(level, k.pos()) == body));
    }

    @Test
    void aHeldWeaponThatOnlyGainsBloodIsNotReequippedButASlotChangeIs() {
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        ClientHooks.shouldCauseReequipAnimation(sword, sword, 0);
        ItemStack bloodied = sword.copy();
        WeaponBlood.stain(bloodied, 3);
        assertFalse(ClientHooks.shouldCauseReequipAnimation(sword, bloodied, 0));
        assertTrue(ClientHooks.shouldCauseReequipAnimation(bloodied, new ItemStack(Items.IRON_SWORD), 1));
    }
}
