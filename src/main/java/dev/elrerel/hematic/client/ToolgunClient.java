/*
 * Holds the tool's client state: the selected mode and one row of channel values per mode. It is
 * filled from the client config on first use and written back by store(). The wheel screen and
 * shift+scroll change the values in memory. A pending scroll change or a save flushes them to the
 * config. Tick sends an Action packet with the selected mode's radius, flow and pressure every
 * other game tick while attack is held, unless a save has raised blockUntilRelease. The HUD plate
 * and the in-world aim lines read the same state every frame.
 */
package dev.elrerel.hematic.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.ToolgunItem;
import dev.elrerel.hematic.ToolgunMode;
import dev.elrerel.hematic.ToolgunNetwork;
import dev.elrerel.hematic.core.ToolMenuView;
import dev.elrerel.hematic.core.ToolParams;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the multi-tool: the active mode and the values of every mode. The
 * selected mode's values are sent to the server with each shot.
 */
@EventBusSubscriber(modid = "hematic", value = Dist.CLIENT)
public final class ToolgunClient {

    /**
     * Its ordinal picks the row of values that is sent and shown; the screen reads it directly,
     * and store() persists it.
     */
    public static ToolgunMode mode = ToolgunMode.STREAM;

    // One value per channel, for every mode.
    private static float[][] values = ToolParams.defaults();
    /**
     * Set once by load(); until then mode and values hold the defaults declared above.
     */
    private static boolean loaded;

    /** While true the left button must be released after a save before shooting resumes. */
    private static boolean blockUntilRelease;
    /**
     * Holding state from the previous tick, so tick can spot the moment the tool is equipped.
     */
    private static boolean wasHeld;

    /** Adjusted since the last save (shift+scroll); written out after a short pause. */
    private static boolean dirty;
    /** Until when the hint is shown (on equip and on every mode selection). */
    private static long hintUntil;
    /** When the selected mode last changed - drives the HUD switch pulse. */
    private static long pulseAt;
    /**
     * Time of the last shift+scroll change; tick stores once more than 1500 ms have passed since
     * it.
     */
    private static long changedAt;

    private ToolgunClient() {}

    /**
     * Runs only once: later calls return at once, so config changes made after the first load are
     * not read back in here.
     */
    public static void load() {
        if (loaded) return;
        mode = ToolgunMode.of(HematicConfig.TOOL_MODE.get());
        values = ToolParams.decode(HematicConfig.TOOL_MODES.get());
        loaded = true;
    }

    /**
     * Returns the live row rather than a copy, so writes through set() and adjust() show up in it
     * at once.
     */
    public static float[] values(int mode) {
        load();
        return values[mode];
    }

    /** Value of one channel of the selected mode - what the server receives while shooting. */
    private static float value(int channel) {
        load();
        // Reads from the row of the currently selected mode.
        return values[mode.ordinal()][channel];
    }

    /**
     * These feed the Action packet in tick and the ring sizes in aim.
     */
    public static float radius()   { return value(ToolParams.RADIUS); }
    public static float flow()     { return value(ToolParams.FLOW); }
    public static float pressure() { return value(ToolParams.PRESSURE); }

    /**
     * Selects a mode. The selection is stored when the wheel closes.
     */
    public static void select(ToolgunMode next) {
        load();
        long now = Util.getMillis();
        if (next != mode) {
            mode = next;
            // Restart the switch pulse on the new mode.
            pulseAt = now;
        }
        // Show the hint again after every selection.
        hintUntil = now + 4000L;
    }

    /**
     * Clamps through kind.clamp and narrows to float; it neither stores nor marks dirty, so the
     * change is persisted by the next store() call.
     */
    public static void set(int mode, ToolParams.Kind kind, double value) {
        load();
        values[mode][kind.channel] = (float) kind.clamp(value);
    }

    /**
     * Moves the value by step times notches, and set() then clamps it. With notches of -1 it
     * lowers the value by one step. Restarting pulseAt makes the HUD plate nudge as feedback.
     */
    public static void adjust(int mode, ToolParams.Kind kind, double notches) {
        load();
        set(mode, kind, values[mode][kind.channel] + kind.step() * notches);
        pulseAt = Util.getMillis();
    }

    /**
     * Replaces the whole row with that mode's defaults; like set(), this waits for the next
     * store().
     */
    public static void reset(int mode) {
        load();
        values[mode] = ToolParams.defaults(mode);
    }

    /**
     * Writes the mode and every mode's values, saves the client config and clears the pending
     * scroll flag.
     */
    private static void store() {
        HematicConfig.TOOL_MODE.set(mode.ordinal());
        HematicConfig.TOOL_MODES.set(ToolParams.encode(values));
        HematicConfig.CLIENT.save();
        dirty = false;
    }

    /** Stored and blocked against an instant shot from the click that produced it. */
    public static void save() {
        // blockUntilRelease stops tick from shooting until it sees the attack key up, so the click
        // that closed the menu does not fire.
        load();
        store();
        blockUntilRelease = true;
    }

    /**
     * Loads first so the screen's first init and render see the stored values.
     */
    public static void open() {
        load();
        Minecraft.getInstance().setScreen(new ToolgunScreen());
    }

    public static boolean held() {
        LocalPlayer p = Minecraft.getInstance().player;
        // Only the main hand counts; there is no player before a world is joined.
        return p != null && p.getMainHandItem().getItem() instanceof ToolgunItem;
    }

    // --- Input ---------------------------------------------------------------

    /** Left click belongs to the tool: cancel the attack and its swing. */
    @SubscribeEvent
    public static void attack(InputEvent.InteractionKeyMappingTriggered event) {
        // Only the attack key is taken over; use and pick-block pass through untouched.
        if (!held() || !event.isAttack()) return;
        event.setCanceled(true);
        // Also suppresses the arm swing that a cancelled attack would otherwise play.
        event.setSwingHand(false);
    }

    @SubscribeEvent
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only in-world with shift down and the tool held; otherwise the event is left alone, for
        // example for vanilla hotbar scrolling.
        if (mc.screen != null || !held() || !mc.options.keyShift.isDown()) return;
        if (event.getScrollDeltaY() == 0) return;
        load();
        int m = mode.ordinal();
        // Adjusts the mode's first kind; signum turns any scroll delta into exactly one step
        // either way.
        adjust(m, ToolParams.kinds(m)[0], Math.signum(event.getScrollDeltaY()));
        // Saved after a short pause, see tick.
        dirty = true;
        changedAt = Util.getMillis();
        // Cancelled so the hotbar slot does not change as well.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A held tool without a level is treated as not holding, which skips shooting below.
        boolean holding = held() && mc.level != null;

        // Rising edge: not held last tick but held now.
        if (holding && !wasHeld) {
            load();
            // Just equipped: show the hint.
            hintUntil = Util.getMillis() + 5000L;
        }
        // Updated before the early returns so the edge is tracked even while not holding.
        wasHeld = holding;

        // Shift+scroll changes are saved 1.5s after the last one.
        if (dirty && Util.getMillis() - changedAt > 1500L) store();

        // Runs after the flush so pending changes are stored even when the tool has been put away.
        if (!holding) return;

        // Any tick with the button up clears the post-save block and sends nothing.
        if (!mc.options.keyAttack.isDown()) {
            blockUntilRelease = false;
            return;
        }
        // No shots while a screen is open or until the button has been released after a save.
        if (mc.screen != null || blockUntilRelease) return;
        // Even game ticks only: at 20 ticks per second this sends 10 packets per second.
        if (mc.level.getGameTime() % 2 != 0) return; // 10 shots per second

        // Only creative players or those with permission level 2 send; for others the click is
        // just cancelled.
        if (mc.player.isCreative() || mc.player.hasPermissions(2)) {
            PacketDistributor.sendToServer(
                    new ToolgunNetwork.Action(mode.ordinal(), radius(), flow(), pressure()));
        }
    }

    // --- HUD -----------------------------------------------------------------

    /** Width of the switch plate. */
    private static final int HUD_W = 104;

    /**
     * Bottom-right switch plate: the mode in hand with its values, nudged left briefly
     * when a mode is selected, plus a fading hint above the hotbar.
     */
    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Hidden while a screen is open, so the plate and the wheel are never drawn together.
        if (!held() || mc.screen != null || mc.options.hideGui) return;

        load();
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        long now = Util.getMillis();
        int m = mode.ordinal();
        int color = mode.color;
        ToolParams.Kind[] kinds = ToolParams.kinds(m);

        // A fresh switch pulses: the plate shifts left a few px and eases back.
        float pulse = Math.max(0f, 1f - (now - pulseAt) / 300f);
        // Squaring makes the nudge ease out. The pulse falls linearly from 1 to 0 over 300 ms. At
        // 150 ms it is 0.5, so jump is 0.25 and the plate shifts round(1.0) = 1 px; right at the
        // switch it shifts 4 px.
        float jump = pulse * pulse;

        // A 26 px header plus 15 px per channel row, so three channels give a 71 px plate.
        int h = 26 + kinds.length * 15;
        // Anchored 6 px from the right edge, minus the pulse offset.
        int x = g.guiWidth() - HUD_W - 6 - Math.round(jump * 4f);
        int y = g.guiHeight() - h - 6;
        // Translucent dark backdrop, then a 2 px accent strip in the mode colour.
        g.fill(x, y, x + HUD_W, y + h, 0xC8100D0E);
        g.fill(x, y, x + 2, y + h, color);
        ToolgunScreen.drawIcon(g, m, x + 6, y + 5, 1, 1f);
        g.drawString(font, Component.translatable(mode.title()), x + 26, y + 9, ToolMenuView.TEXT, false);
        // The digit shown is ordinal + 1, matching the 1-8 keys of the wheel.
        String key = String.valueOf(m + 1);
        g.drawString(font, key, x + HUD_W - 6 - font.width(key), y + 9, ToolMenuView.FAINT, false);

        String meters = Component.translatable("toolgun.hematic.unit.meters").getString();
        // Each row has a label on the left, a formatted value on the right, and a 2 px bar under
        // them.
        for (int i = 0; i < kinds.length; i++) {
            ToolParams.Kind kind = kinds[i];
            float v = values[m][kind.channel];
            int ry = y + 25 + i * 15;
            int bx = x + 8;
            int bw = HUD_W - 14;
            g.drawString(font, Component.translatable("toolgun.hematic.param." + kind.key),
                    bx, ry, 0xFFA89C9F, false);
            String text = kind.format(v, meters);
            g.drawString(font, text, bx + bw - font.width(text), ry, 0xFFA89C9F, false);
            g.fill(bx, ry + 10, bx + bw, ry + 12, ToolMenuView.TRACK);
            // Filled width is the value's fraction of the 90 px track, so a fraction of 0.5 fills
            // 45 px.
            g.fill(bx, ry + 10, bx + (int) Math.round(kind.fraction(v) * bw), ry + 12, color);
        }

        // The hint fades out over its last 600 ms.
        long left = hintUntil - now;
        // While more than 600 ms remain, alpha stays 255; with 300 ms left it is 127.
        if (left > 0) {
            int alpha = (int) (255f * Math.min(1f, left / 600f));
            // Nearly invisible hints are skipped rather than drawn.
            if (alpha >= 5) {
                // Fills the hint with the mode's verb and the lower-cased name of its first
                // channel, the one shift+scroll adjusts.
                MutableComponent hint = Component.translatable("toolgun.hematic.hint",
                        Component.translatable(mode.title() + ".verb"),
                        Component.translatable("toolgun.hematic.param." + kinds[0].key).getString()
                                .toLowerCase(Locale.ROOT));
                // Centred horizontally, 59 px above the bottom, with the fade alpha packed into
                // the top byte of the colour.
                g.drawString(font, hint, (g.guiWidth() - font.width(hint)) / 2, g.guiHeight() - 59,
                        alpha << 24 | 0xe8e2e0, true);
            }
        }
    }

    // --- 3D rim lines: stream jet / pour column + target ring ----------------

    @SubscribeEvent
    public static void aim(RenderLevelStageEvent event) {
        // This event fires for several render stages, so drawing is limited to AFTER_PARTICLES to
        // happen once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || !held() || Minecraft.getInstance().screen != null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        load();
        // Interpolated with the partial tick so the lines follow the view smoothly between ticks.
        Vec3 eye = mc.player.getEyePosition(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        Vec3 look = mc.player.getViewVector(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(RenderType.lines());
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack.Pose last = pose.last();
        // Splits the mode colour into byte channels for the per-vertex colour.
        int r = (mode.color >> 16) & 0xff;
        int gr = (mode.color >> 8) & 0xff;
        int b = mode.color & 0xff;

        // Positions are made camera-relative for the pose, and each vertex gets the segment
        // direction as its line normal. Zero-length segments are skipped because they have no
        // direction to normalize.
        Line line = (from, to, alpha) -> {
            Vec3 s = from.subtract(camera);
            Vec3 e = to.subtract(camera);
            Vec3 d = e.subtract(s);
            if (d.lengthSqr() < 1e-8) return;
            d = d.normalize();
            out.addVertex(last, (float) s.x, (float) s.y, (float) s.z)
                    .setColor(r, gr, b, alpha).setNormal(last, (float) d.x, (float) d.y, (float) d.z);
            out.addVertex(last, (float) e.x, (float) e.y, (float) e.z)
                    .setColor(r, gr, b, alpha).setNormal(last, (float) d.x, (float) d.y, (float) d.z);
        };

        if (mode == ToolgunMode.STREAM || mode == ToolgunMode.DROPS) {
            // Trace a ballistic path from the muzzle until it hits a block.
            Vec3 side = look.cross(new Vec3(0, 1, 0));
            // Look cross up nearly vanishes when looking straight up or down, so a fixed x axis
            // stands in as the side direction.
            side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
            // Muzzle: 0.55 forward, 0.19 along the side vector and 0.16 down from the eye.
            Vec3 p = eye.add(look.scale(0.55)).add(side.scale(0.19)).add(0, -0.16, 0);
            // Launch speed scales with pressure: 0.22 per unit for STREAM, 0.13 for DROPS.
            double speed = mode == ToolgunMode.STREAM ? 0.22 * pressure() : 0.13 * pressure();
            Vec3 v = look.scale(speed);
            // Dashes shift with the game time, so the gaps read as motion.
            long phase = mc.level.getGameTime() % 3;
            BlockHitResult landed = null;
            // At most 120 steps; a path that hits nothing in that span draws no ring.
            for (int i = 0; i < 120; i++) {
                // Each step moves by the velocity plus a fixed extra downward offset.
                Vec3 q = new Vec3(p.x + v.x, p.y + v.y - 0.0122625, p.z + v.z);
                // Blocks are tested by collision shape and fluids are ignored, so the path passes
                // through water.
                BlockHitResult hit = mc.level.clip(new ClipContext(p, q,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
                boolean stop = hit.getType() == HitResult.Type.BLOCK;
                if (stop) q = hit.getLocation();
                // The first segment and every third segment after it are left out to form dashes,
                // with phase shifting the gaps. Alpha grows 90 + 6i up to 220, so i = 10 gives 150
                // and from i = 22 it stays at 220.
                if ((i + phase) % 3 != 2 && i > 0) {
                    line.draw(p, q, Math.min(220, 90 + i * 6));
                }
                if (stop) {
                    landed = hit;
                    break;
                }
                p = q;
                // Gravity of 0.024525 is subtracted from vertical speed, then all three components
                // keep 98.5% as drag.
                v = new Vec3(v.x * 0.985, (v.y - 0.024525) * 0.985, v.z * 0.985);
            }
            if (landed != null) {
                // STREAM marks a fixed 0.1 ring; DROPS grows with radius, so radius 1 gives 0.08 +
                // 0.35 = 0.43.
                ring(line, landed, mode == ToolgunMode.STREAM ? 0.1 : 0.08 + radius() * 0.35);
            }
        } else {
            // Other modes use a straight 12-block ray from the eye.
            BlockHitResult hit = mc.level.clip(new ClipContext(eye, eye.add(look.scale(12)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
            if (hit.getType() == HitResult.Type.BLOCK) {
                if (mode == ToolgunMode.POUR) {
                    // Dashed column above the hit point.
                    Vec3 n = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
                    // The column starts 0.42 out along the face normal.
                    Vec3 top = hit.getLocation().add(n.scale(0.42));
                    // Steps i = 0, 2 and 4 give three 0.07-long dashes with equal gaps, running
                    // from the top toward the surface.
                    for (int i = 0; i < 6; i += 2) {
                        Vec3 a = top.add(n.scale(-0.07 * i));
                        Vec3 bb = top.add(n.scale(-0.07 * (i + 1)));
                        line.draw(a, bb, 160);
                    }
                    // Pour ring: 0.05 plus 0.08 per unit of radius.
                    ring(line, hit, 0.05 + radius() * 0.08); // impact ring
                } else if (mode == ToolgunMode.SPLASH) {
                    // Splash ring size follows flow rather than radius.
                    ring(line, hit, 0.25 + flow() * 0.15); // impact radius
                } else {
                    ring(line, hit, radius());
                }
            }
        }
        // Flushes the line batch now so it is drawn at this stage.
        buffers.endBatch(RenderType.lines());
    }

    /**
     * Draws a circle lying on the hit face. u and v span the face plane, and the centre is lifted
     * 0.008 off it so the ring does not flicker into the block. Segment count is radius times 96,
     * clamped to 16-64, so a 0.43 radius uses 41 segments.
     */
    private static void ring(Line line, BlockHitResult hit, double radius) {
        Vec3 n = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
        // The reference axis is switched for up or down faces, where crossing with the y axis
        // would give zero.
        Vec3 u = n.cross(Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 v = n.cross(u).normalize();
        Vec3 center = hit.getLocation().add(n.scale(0.008));
        int segments = Math.max(16, Math.min(64, (int) (radius * 96)));
        for (int i = 0; i < segments; i++) {
            double a = i * Math.PI * 2 / segments;
            double c = (i + 1) * Math.PI * 2 / segments;
            line.draw(center.add(u.scale(Math.cos(a) * radius)).add(v.scale(Math.sin(a) * radius)),
                    center.add(u.scale(Math.cos(c) * radius)).add(v.scale(Math.sin(c) * radius)),
                    200);
        }
    }

    /**
     * Draws one coloured segment between world positions; aim supplies it as a lambda that
     * captures the buffer, pose and colour.
     */
    @FunctionalInterface
    private interface Line {
        void draw(Vec3 from, Vec3 to, int alpha);
    }
}
