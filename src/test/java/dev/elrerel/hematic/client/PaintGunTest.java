/*
 * Drives the paint gun through the client and then checks the server's stains and the client
 * config. It covers the mode wheel with its sliders and links, number keys, shift-scroll and held
 * attack. LAYOUT is built once for the fixed GUI size, and find scans the GUI grid for the first
 * pixel a layout query accepts, so clicks land on real controls wherever they sit. fire selects a
 * mode, clears the server-bound packets, holds attack and counts tool_action packets. Steps inside
 * each test depend on the state that earlier steps leave behind.
 */
package dev.elrerel.hematic.client;

import static dev.elrerel.hematic.TestHost.HOST;
import static dev.elrerel.hematic.TestHost.client;
import static dev.elrerel.hematic.TestHost.freshWorld;
import static dev.elrerel.hematic.TestHost.massNear;
import static dev.elrerel.hematic.TestHost.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import dev.elrerel.hematic.BloodWorld;
import dev.elrerel.hematic.Hematic;
import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.ToolgunMode;
import dev.elrerel.hematic.ToolgunNetwork;
import dev.elrerel.hematic.core.ToolMenuView;
import dev.elrerel.hematic.core.ToolParams;
import java.util.function.BiPredicate;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.settings.KeyModifier;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class PaintGunTest {
    /**
     * The same layout function and size the wheel uses, so the hit tests here agree with the
     * screen's.
     */
    private static final ToolMenuView.Layout LAYOUT = ToolMenuView.layout(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);

    /** A creative player with the paint gun in hand, looking down at the floor ahead. */
    private static void armed(float pitch) {
        // Creative mode lets the server accept tool actions from the host's player, and the tick
        // lets the client see the item and the pose.
        HOST.player.setGameMode(GameType.CREATIVE);
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, Hematic.TOOLGUN.get().getDefaultInstance());
        HOST.player.moveTo(0.5, 64, 0.5, 0, pitch);
        HOST.tick(1);
    }

    private static ToolgunScreen openWheel() {
        HOST.client.pressMouse(InputConstants.MOUSE_BUTTON_RIGHT);
        HOST.tick(1);
        HOST.client.releaseMouse(InputConstants.MOUSE_BUTTON_RIGHT);
        // Returns the screen already cast, and fails if right click opened anything else.
        return assertInstanceOf(ToolgunScreen.class, client().screen);
    }

    /** The first GUI point where the test holds. */
    private static double[] find(BiPredicate<Integer, Integer> at) {
        for (int y = 0; y < Minecraft.GUI_HEIGHT; y++)
            for (int x = 0; x < Minecraft.GUI_WIDTH; x++) if (at.test(x, y)) return new double[] {x + .5, y + .5};
        throw new AssertionError("no such point");
    }

    private static double[] link(int which) {
        var font = client().font;
        // The link hit test needs the widths of both translated labels. In the calls here, 0 is
        // the reset link and 1 is the settings link.
        int reset = font.width(Component.translatable("toolgun.hematic.reset_mode").getString());
        int settings = font.width(Component.translatable("toolgun.hematic.settings").getString());
        return find((x, y) -> LAYOUT.linkAt(x, y, reset, settings) == which);
    }

    @Test
    void rightClickOpensTheWheelWithoutASwing() {
        freshWorld();
        armed(0);
        openWheel();
        assertFalse(client().player.swinging);
        client().setScreen(null);
    }

    @Test
    void theWheelSelectsSlidesResetsLinksAndSavesOnEveryClose() {
        freshWorld();
        armed(0);
        ToolgunScreen wheel = openWheel();
        double[] drops = find((x, y) -> LAYOUT.modeAt(x, y) == ToolgunMode.DROPS.ordinal());
        HOST.client.click(drops[0], drops[1], InputConstants.MOUSE_BUTTON_LEFT);
        assertEquals(ToolgunMode.DROPS, ToolgunClient.mode);
        assertSame(wheel, client().screen, "a left click selects and stays open");

        int mode = ToolgunMode.DROPS.ordinal();
        ToolParams.Kind first = ToolParams.kinds(mode)[0];
        // Given the number of sliders for the mode, sliderAt returns 0 on the first slider's row,
        // and that row is used for the drag.
        double[] track = find((x, y) -> LAYOUT.sliderAt(x, y, ToolParams.kinds(mode).length) == 0);
        HOST.client.click(LAYOUT.trackX() + 1, track[1], InputConstants.MOUSE_BUTTON_LEFT);
        HOST.client.drag(LAYOUT.trackX() + LAYOUT.trackWidth() * 0.75, track[1], InputConstants.MOUSE_BUTTON_LEFT);
        HOST.client.release(LAYOUT.trackX() + LAYOUT.trackWidth() * 0.75, track[1], InputConstants.MOUSE_BUTTON_LEFT);
        // The expected value goes through the same steps from the release x: the fraction along
        // the track, the kind's value at that fraction, then the clamp.
        assertEquals(first.clamp(first.at(LAYOUT.fraction(LAYOUT.trackX() + LAYOUT.trackWidth() * 0.75))),
                ToolgunClient.values(mode)[first.channel], 1e-4);
        double[] reset = link(0);
        HOST.client.click(reset[0], reset[1], InputConstants.MOUSE_BUTTON_LEFT);
        assertEquals(ToolParams.defaults(mode)[first.channel], ToolgunClient.values(mode)[first.channel], 1e-6);

        // Key 3 must select POUR, close the wheel and write the mode to config right away.
        HOST.client.pressKey(GLFW.GLFW_KEY_3, KeyModifier.NONE);
        assertEquals(ToolgunMode.POUR, ToolgunClient.mode);
        assertNull(client().screen, "a number key selects and closes");
        assertEquals(ToolgunMode.POUR.ordinal(), HematicConfig.TOOL_MODE.get());

        openWheel();
        HOST.tick(5);
        double[] smear = find((x, y) -> LAYOUT.modeAt(x, y) == ToolgunMode.SMEAR.ordinal());
        // A right-button release over a mode counts as a selection even though openWheel has
        // already released that button.
        HOST.client.release(smear[0], smear[1], InputConstants.MOUSE_BUTTON_RIGHT);
        assertEquals(ToolgunMode.SMEAR, ToolgunClient.mode);
        assertNull(client().screen, "a right release over a mode selects and closes");

        openWheel();
        // A point two pixels from the corner lies outside the wheel.
        HOST.client.click(2, 2, InputConstants.MOUSE_BUTTON_LEFT);
        assertNull(client().screen, "a click outside closes");

        ToolgunScreen parent = openWheel();
        double[] settings = link(1);
        HOST.client.click(settings[0], settings[1], InputConstants.MOUSE_BUTTON_LEFT);
        assertInstanceOf(GraphicsScreen.class, client().screen);
        HOST.client.pressKey(GLFW.GLFW_KEY_ESCAPE, KeyModifier.NONE);
        // Escape on the settings screen returns to the same wheel object, not to a new one.
        assertSame(parent, client().screen, "the settings screen returns to the wheel");
        client().screen.onClose();

        assertEquals(ToolgunMode.SMEAR.ordinal(), HematicConfig.TOOL_MODE.get());
        assertEquals(ToolParams.encode(allValues()), HematicConfig.TOOL_MODES.get());
        // Registering the client config again reads it back from its file, so the mode must
        // survive a round trip through the file.
        standin.Configs.register(Hematic.ID, net.neoforged.fml.config.ModConfig.Type.CLIENT, HematicConfig.CLIENT);
        assertEquals(ToolgunMode.SMEAR.ordinal(), HematicConfig.TOOL_MODE.get(), "read back from the file");
    }

    private static float[][] allValues() {
        // One row for each mode ordinal from 0 to 7, in the shape ToolParams.encode takes.
        float[][] all = new float[8][];
        for (int m = 0; m < 8; m++) all[m] = ToolgunClient.values(m);
        return all;
    }

    /** Holds attack for the given ticks with the mode selected; returns the actions the client sent. */
    private static long fire(ToolgunMode mode, int ticks) {
        ToolgunClient.select(mode);
        // Clearing first means only this firing's packets are counted, including any sent in the
        // tick after release.
        HOST.loopback.sentToServer.clear();
        HOST.client.pressMouse(InputConstants.MOUSE_BUTTON_LEFT);
        HOST.tick(ticks);
        HOST.client.releaseMouse(InputConstants.MOUSE_BUTTON_LEFT);
        HOST.tick(1);
        return HOST.loopback.sentToServer.stream().filter(p -> p.id().equals(Hematic.id("tool_action"))).count();
    }

    @Test
    void holdingAttackFiresEveryOtherTickAndEachModeWorksTheStains() {
        ServerLevel level = freshWorld();
        armed(60);
        BloodWorld world = BloodWorld.get(level);
        Vec3 target = new Vec3(0.5, 64, 1.5);
        // Twenty held ticks must give ten actions, one every other tick.
        assertEquals(10, fire(ToolgunMode.STREAM, 20), "ten shots a second");
        HOST.tick(40);
        float streamed = massNear(target, 3);
        assertTrue(streamed > 0, "the jet lands as stains");
        fire(ToolgunMode.DROPS, 10);
        HOST.tick(40);
        assertTrue(massNear(target, 3) > streamed, "drops");
        float dropped = massNear(target, 3);
        fire(ToolgunMode.POUR, 10);
        HOST.tick(40);
        assertTrue(massNear(target, 3) > dropped, "a pour");
        // Takes a snapshot of every film's total before the smear, to find surfaces the smear took
        // blood from.
        var totals = new java.util.HashMap<dev.elrerel.hematic.SurfaceKey, Float>();
        world.store.films.forEach((k, v) -> totals.put(k, v.total()));
        float poured = massNear(target, 3);
        ToolgunClient.select(ToolgunMode.SMEAR);
        HOST.client.pressMouse(InputConstants.MOUSE_BUTTON_LEFT);
        for (int i = 0; i < 10; i++) {
            // Sweeps the yaw from -20 to 16 in steps of 4 while attack is held. At step 9 the yaw
            // is -20 + 36 = 16.
            HOST.player.moveTo(0.5, 64, 0.5, -20 + 4 * i, 60);
            HOST.tick(1);
        }
        HOST.client.releaseMouse(InputConstants.MOUSE_BUTTON_LEFT);
        HOST.tick(20);
        assertTrue(totals.entrySet().stream().anyMatch(e -> world.store.films.containsKey(e.getKey())
                && world.store.films.get(e.getKey()).total() < e.getValue() - 1e-3f), "a smear picks blood up");
        // The mass near the target must stay above 80 percent of the mass after the pour, so blood
        // is moved rather than lost.
        assertTrue(massNear(target, 3) > poured * 0.8f, "and lays it down ahead");
        HOST.player.moveTo(0.5, 64, 0.5, 0, 0);
        // Two stacked stone blocks at z 3 face the player, who looks south, with their north face.
        level.setBlockAndUpdate(new BlockPos(0, 64, 3), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(0, 65, 3), Blocks.STONE.defaultBlockState());
        HOST.tick(1);
        fire(ToolgunMode.SPLASH, 6);
        HOST.tick(40);
        assertTrue(world.store.films.keySet().stream().anyMatch(k -> k.face() == net.minecraft.core.Direction.NORTH), "a splash reaches the wall");
        HOST.player.moveTo(0.5, 64, 0.5, 0, 60);
        HOST.tick(1);

        // Only liquid is summed here, because drying must lower liquid by more than 10 percent
        // without having to lower mass.
        float wet = liquidNear(world, target);
        fire(ToolgunMode.DRY, 6);
        assertTrue(liquidNear(world, target) < wet * 0.9f, "dried");
        float before = massNear(target, 3);
        fire(ToolgunMode.WASH, 6);
        assertTrue(massNear(target, 3) < before, "washed");
        before = massNear(target, 3);
        fire(ToolgunMode.ERASE, 10);
        assertTrue(massNear(target, 3) < before, "erased");
    }

    private static float liquidNear(BloodWorld world, Vec3 at) {
        float total = 0;
        for (var e : world.store.films.entrySet())
            if (e.getKey().pos().distToCenterSqr(at) <= 9) for (float v : e.getValue().liquid) total += v;
        return total;
    }

    @Test
    void theServerRefusesTheUnentitledOutOfRangeAndTooFast() {
        ServerLevel level = freshWorld();
        BloodWorld world = BloodWorld.get(level);
        ServerPlayer guest = new ServerPlayer(level, "Guest", 0);
        guest.moveTo(20.5, 64, 0.5, 0, 60);
        guest.setItemInHand(InteractionHand.MAIN_HAND, Hematic.TOOLGUN.get().getDefaultInstance());
        level.addFreshEntity(guest);
        // ToolgunNetwork.apply is called directly, as if the action had arrived from the guest,
        // twenty blocks east.
        var drops = new ToolgunNetwork.Action(ToolgunMode.DROPS.ordinal(), 1, 1, 1);
        ToolgunNetwork.apply(guest, drops);
        assertEquals(0, world.dropletCount(), "neither creative nor an operator");
        guest.setGameMode(GameType.CREATIVE);
        // The message names the second value as the radius: 5 is refused, while the value 1 in
        // drops is accepted.
        ToolgunNetwork.apply(guest, new ToolgunNetwork.Action(ToolgunMode.DROPS.ordinal(), 5, 1, 1));
        assertEquals(0, world.dropletCount(), "radius out of range");
        ToolgunNetwork.apply(guest, drops);
        int once = world.dropletCount();
        assertTrue(once > 0);
        // The same action again within the same tick must leave the droplet count as it was.
        ToolgunNetwork.apply(guest, drops);
        assertEquals(once, world.dropletCount(), "a second action in the same tick");
    }

    @Test
    void thePaintGunNeitherHitsNorBreaksNorSwings() {
        ServerLevel level = freshWorld();
        armed(0);
        var zombie = spawn(EntityType.ZOMBIE, 0.5, 64, 2.5);
        HOST.tick(1);
        HOST.client.pressMouse(InputConstants.MOUSE_BUTTON_LEFT);
        HOST.tick(1);
        HOST.client.releaseMouse(InputConstants.MOUSE_BUTTON_LEFT);
        // An attack with the gun must leave the zombie at full health and must not swing the arm.
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
        assertFalse(client().player.swinging);
        zombie.discard();
        BlockPos block = new BlockPos(0, 65, 2);
        level.setBlockAndUpdate(block, Blocks.STONE.defaultBlockState());
        HOST.tick(1);
        HOST.client.pressMouse(InputConstants.MOUSE_BUTTON_LEFT);
        HOST.tick(1);
        HOST.client.releaseMouse(InputConstants.MOUSE_BUTTON_LEFT);
        assertFalse(level.getBlockState(block).isAir());
        // The server cancels them too, whoever asks.
        HOST.player.gameMode.handleBlockBreakAction(block, net.minecraft.core.Direction.NORTH);
        assertFalse(level.getBlockState(block).isAir());
    }

    @Test
    void shiftScrollAdjustsTheFirstValueAndSavesAfterAPause() {
        freshWorld();
        armed(0);
        ToolgunClient.select(ToolgunMode.STREAM);
        int mode = ToolgunMode.STREAM.ordinal();
        ToolParams.Kind first = ToolParams.kinds(mode)[0];
        float before = ToolgunClient.values(mode)[first.channel];
        String saved = HematicConfig.TOOL_MODES.get();
        HOST.client.pressKey(GLFW.GLFW_KEY_LEFT_SHIFT, KeyModifier.NONE);
        HOST.client.scroll(1);
        HOST.client.releaseKey(GLFW.GLFW_KEY_LEFT_SHIFT);
        // One notch of scroll while shift is held adds one step to the first value, clamped to the
        // kind's range.
        assertEquals(first.clamp(before + first.step()), ToolgunClient.values(mode)[first.channel], 1e-5);
        HOST.tick(20);
        // Twenty ticks, one second at 20 ticks a second, is too soon for a save. After 32 ticks
        // the values must be written.
        assertEquals(saved, HematicConfig.TOOL_MODES.get(), "not saved within a second");
        HOST.tick(12);
        assertEquals(ToolParams.encode(allValues()), HematicConfig.TOOL_MODES.get(), "saved after a second and a half");
    }
}
