/*
 * Tests the brush through simulated client input on the shared TestHost. A slime pool is laid on
 * the floor and the right mouse button is held to start using the brush. Turning the player's yaw
 * between ticks makes scrubbing strokes, whose effect is read back as film mass near POOL. Other
 * tests cover rinsing in water and rain, the tooltip and tint, and that brushing does not trigger
 * a door.
 */
package dev.elrerel.hematic;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static dev.elrerel.hematic.TestHost.massNear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import dev.elrerel.hematic.core.FluidPalette;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class BrushTest {
    /**
     * The pool point lies on the top of block (0, 63, 1) at its +z edge, 1.5 blocks ahead of where
     * look places the player.
     */
    private static final Vec3 POOL = new Vec3(0.5, 64, 2.0);

    /** A slime pool on the floor ahead, a brush in hand, and the player looking at the pool. */
    private static ItemStack brushOverPool(ServerLevel level) {
        BloodWorld.get(level).deposit(new BlockHitResult(POOL, Direction.UP, new BlockPos(0, 63, 1), false), 12, Vec3.ZERO, 9L,
                FluidPalette.SLIME.ordinal());
        ItemStack brush = Hematic.BRUSH.get().getDefaultInstance();
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, brush);
        look(0);
        // The pool's wet fronts settle first, so only the brush changes it.
        HOST.tick(200);
        return brush;
    }

    /** Looks at the floor near the pool, turned by the yaw. */
    private static void look(float yaw) {
        // Yaw 0 faces +z and pitch 50 looks down, so from (0.5, 64, 0.5) the view meets the floor
        // near the pool; changing only the yaw sweeps the aim sideways.
        HOST.player.moveTo(0.5, 64, 0.5, yaw, 50);
    }

    private static void holdUse() {
        // The press takes effect on the following tick, which starts the use.
        HOST.client.pressMouse(InputConstants.MOUSE_BUTTON_RIGHT);
        HOST.tick(1);
    }

    @Test
    void sweepingScrubsStrokeByStrokeUntilTheLookBreaksOrTheSessionEnds() {
        ServerLevel level = freshWorld();
        ItemStack brush = brushOverPool(level);
        holdUse();
        assertTrue(HOST.player.isUsingItem());
        List<Float> masses = new ArrayList<>();
        // Eight strokes turn the yaw from -8 to 6 degrees in steps of 2, one per tick, and every
        // stroke must lower the mass.
        for (int i = 0; i < 8; i++) {
            look(-8 + 2 * i);
            HOST.tick(1);
            masses.add(massNear(POOL, 2));
        }
        for (int i = 1; i < masses.size(); i++) assertTrue(masses.get(i) < masses.get(i - 1), "stroke " + i + ": " + masses);
        assertTrue(BrushItem.load(brush) > 0, "the brush takes up blood");
        assertEquals(FluidPalette.SLIME.ordinal(), BrushItem.pigment(brush));
        assertTrue(brush.getDamageValue() > 0, "and wears");

        float before = massNear(POOL, 2);
        // A jump of 54 degrees from yaw 6 to 60 in one tick must scrub nothing, and so must a
        // stroke that looks up at pitch -80 and hits no surface.
        look(60);
        HOST.tick(1);
        assertEquals(before, massNear(POOL, 2), 1e-6, "a jump scrubs nothing");
        HOST.player.moveTo(0.5, 64, 0.5, 60, -80);
        HOST.tick(1);
        assertEquals(before, massNear(POOL, 2), 1e-6, "a miss scrubs nothing");

        // Logging out and changing dimension (here to the same one) must each end the scrub
        // session, so the yaw 2 to 4 turn that follows starts a new stroke and removes nothing.
        for (var end : List.<Runnable>of(
                () -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(HOST.player)),
                () -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(HOST.player, level.dimension(), level.dimension())))) {
            look(0);
            HOST.tick(1);
            look(2);
            HOST.tick(1);
            float scrubbing = massNear(POOL, 2);
            end.run();
            look(4);
            HOST.tick(1);
            assertEquals(scrubbing, massNear(POOL, 2), 1e-6, "the session ended, so this stroke starts afresh");
        }
        // Releasing the button stops the use, and a later turn must leave the mass unchanged.
        HOST.client.releaseMouse(InputConstants.MOUSE_BUTTON_RIGHT);
        HOST.tick(1);
        assertFalse(HOST.player.isUsingItem(), "releasing ends it");
        float released = massNear(POOL, 2);
        look(6);
        HOST.tick(1);
        assertEquals(released, massNear(POOL, 2), 1e-6);
    }

    @Test
    void waterRinsesTheBrushAtOnceWhenSneakingAndSlowlyWhenHeld() {
        ServerLevel level = freshWorld();
        ItemStack brush = brushOverPool(level);
        // The brush takes a load of 20 and water sits at (0, 64, 3) ahead. A sneaking use aimed at
        // the water at pitch 20 must empty the brush at once and send the rinse message.
        BrushItem.absorb(brush, 20, HOST.player);
        level.setBlockAndUpdate(new BlockPos(0, 64, 3), Blocks.WATER.defaultBlockState());
        HOST.player.moveTo(0.5, 64, 0.5, 0, 20);
        HOST.player.setShiftKeyDown(true);
        holdUse();
        HOST.client.releaseMouse(InputConstants.MOUSE_BUTTON_RIGHT);
        HOST.player.setShiftKeyDown(false);
        assertEquals(0, BrushItem.load(brush), "aimed at water");
        assertEquals("Brush rinsed", HOST.loopback.messages.getLast().text().getString());

        BrushItem.absorb(brush, 20, HOST.player);
        // Standing in water for 10 ticks must rinse only part of the load, and rain alone must
        // rinse it further.
        level.setBlockAndUpdate(HOST.player.blockPosition(), Blocks.WATER.defaultBlockState());
        HOST.tick(10);
        float rinsed = BrushItem.load(brush);
        assertTrue(rinsed < 20 && rinsed > 0, "held in water it rinses a part at a time");
        level.setBlockAndUpdate(HOST.player.blockPosition(), Blocks.AIR.defaultBlockState());
        level.setRaining(true);
        HOST.tick(10);
        assertTrue(BrushItem.load(brush) < rinsed, "and in the rain");
    }

    @Test
    void theTooltipShowsControlsDirtAndRinseAndTheTintFollowsTheLoad() {
        freshWorld();
        ItemStack brush = Hematic.BRUSH.get().getDefaultInstance();
        // A load of 12 with ender pigment must read as 50% dirt in the tooltip.
        BrushItem.absorb(brush, 12, HOST.player, FluidPalette.ENDER.ordinal());
        List<Component> lines = new ArrayList<>();
        brush.getItem().appendHoverText(brush, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        assertEquals(List.of("Hold right-click and sweep across blood to scrub it", "Dirt: 50%", "Sneak-use in water to rinse"),
                lines.stream().map(Component::getString).toList());
        var colors = HOST.client.minecraft.getItemColors();
        // Layer 0 of the item colour must match BrushItem.tint and differ from white. With
        // ITEM_STAINS off it must be plain white, and the setting is restored in finally.
        assertEquals(BrushItem.tint(brush), colors.getColor(brush, 0));
        assertTrue(colors.getColor(brush, 0) != 0xFFFFFFFF);
        boolean stains = HematicConfig.ITEM_STAINS.get();
        try {
            HematicConfig.ITEM_STAINS.set(false);
            assertEquals(0xFFFFFFFF, colors.getColor(brush, 0));
        } finally {
            HematicConfig.ITEM_STAINS.set(stains);
        }
    }

    @Test
    void rightClickingADoorWithTheBrushLeavesItShut() {
        ServerLevel level = freshWorld();
        BlockPos door = new BlockPos(0, 64, 2);
        level.setBlockAndUpdate(door, Blocks.OAK_DOOR.defaultBlockState());
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, Hematic.BRUSH.get().getDefaultInstance());
        HOST.player.moveTo(0.5, 64, 0.5, 0, 25);
        // Using the brush on the door at pitch 25 must leave it shut. After the hand is emptied
        // and a tick lets the server see it, the same click must open the door.
        holdUse();
        HOST.client.releaseMouse(InputConstants.MOUSE_BUTTON_RIGHT);
        assertFalse(level.getBlockState(door).getValue(DoorBlock.OPEN));
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        HOST.tick(1);
        holdUse();
        HOST.client.releaseMouse(InputConstants.MOUSE_BUTTON_RIGHT);
        assertTrue(level.getBlockState(door).getValue(DoorBlock.OPEN), "a bare hand opens it");
    }
}
