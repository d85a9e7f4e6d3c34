/*
 * Draws a brush at the block surface a player is brushing, in place of its usual hand rendering.
 * target traces 3.5 blocks along the look vector, per player at most once per tick unless refresh
 * is set, and caches the hit in a Contact keyed by UUID. inContact reads that cache for the hand
 * and item renderers. render draws the local player and up to 12 others, while draw smooths
 * position and a pressure value across frames using wall-clock time. tick expires contacts unused
 * for over 20 ticks, and a client level unload clears everything.
 */
package dev.elrerel.hematic.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.elrerel.hematic.BrushItem;
import dev.elrerel.hematic.FluidTrace;
import dev.elrerel.hematic.compat.PhysicsSpaces;
import dev.elrerel.hematic.core.BrushPose;
import dev.elrerel.hematic.core.SurfaceFrame;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "hematic", value = Dist.CLIENT)
public final class BrushClient {
    /**
     * Per-player brush state. tick is the game time of the last trace and used the last game time
     * queried. frame is the nanoTime of the last draw, 0 before the first. position is the
     * smoothed contact point and pressure ranges from 0 to 1.
     */
    private static final class Contact {
        BlockHitResult hit;
        long tick = Long.MIN_VALUE;
        long used;
        Vec3 position;
        long frame;
        float pressure;
    }
    private static final Map<UUID, Contact> CONTACTS = new HashMap<>();

    private static boolean using(Player p) {
        return p != null && p.isUsingItem() && p.getUseItem().getItem() instanceof BrushItem;
    }

    private static Contact target(Player player, float partial, boolean refresh) {
        if (!using(player)) return null;
        Minecraft mc = Minecraft.getInstance();
        // Players more than 14 blocks (196 squared) from the camera get no contact at all.
        if (mc.level == null || player.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > 196) return null;
        Contact state = CONTACTS.computeIfAbsent(player.getUUID(), id -> new Contact());
        long now = mc.level.getGameTime();
        state.used = now;
        // refresh forces a new trace; draw passes it for the local player so its brush follows the
        // view every frame.
        if (refresh || state.tick != now) {
            state.tick = now;
            Vec3 eye = player.getEyePosition(partial);
            Vec3 look = player.getViewVector(partial);
            BlockHitResult hit = FluidTrace.trace(mc.level, eye, eye.add(look.scale(3.5))).hit();
            state.hit = hit.getType() == HitResult.Type.BLOCK ? hit : null;
        }
        // A miss keeps the Contact so its smoothing survives, but reports no contact.
        return state.hit == null ? null : state;
    }

    public static boolean inContact(Player player) {
        // Uses partial 1 and no refresh, so within a tick it reuses the cached hit.
        return target(player, 1, false) != null;
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent e) {
        // Cancels first-person hand rendering while the local brush touches a surface.
        if (inContact(Minecraft.getInstance().player)) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void pre(RenderLivingEvent.Pre<?, ?> e) {
        // Records the entity being rendered so BrushItemRenderer can tell whose hand holds the
        // brush; post clears it.
        BrushItemRenderer.renderingEntity = e.getEntity();
    }

    @SubscribeEvent
    public static void post(RenderLivingEvent.Post<?, ?> e) {
        BrushItemRenderer.renderingEntity = null;
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload e) {
        if (e.getLevel().isClientSide()) {
            CONTACTS.clear();
            BrushItemRenderer.renderingEntity = null;
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            CONTACTS.clear();
            return;
        }
        long now = mc.level.getGameTime();
        // Drops contacts not queried for more than 20 ticks.
        CONTACTS.entrySet().removeIf(entry -> now - entry.getValue().used > 20);
        // The local player's contact is dropped as soon as they stop using the brush, so smoothing
        // restarts on the next use.
        if (!using(mc.player) && mc.player != null) CONTACTS.remove(mc.player.getUUID());
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.getInstance();
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || mc.level == null || ShaderCompatibility.shadowPass()) return;
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        boolean drawn = draw(mc.player, e, partial, buffers);
        int count = 0;
        // The counter only advances for players who are using a brush, so at most 12 others are
        // drawn besides the local player.
        for (AbstractClientPlayer player : mc.level.players())
            if (player != mc.player && using(player) && count++ < 12)
                drawn |= draw(player, e, partial, buffers);
        // The brush model renders into the cutout block sheet, so only that batch is flushed, and
        // only when something was drawn.
        if (drawn) buffers.endBatch(Sheets.cutoutBlockSheet());
    }

    private static boolean draw(Player player, RenderLevelStageEvent e, float partial, MultiBufferSource.BufferSource buffers) {
        Contact state = target(player, partial, player == Minecraft.getInstance().player);
        if (state == null) return false;
        Minecraft mc = Minecraft.getInstance();
        SurfaceFrame frameTransform = PhysicsSpaces.frame(mc.level, state.hit.getBlockPos(), partial);
        Vec3 target = frameTransform.point(state.hit.getLocation());
        Vec3 normal = frameTransform.normal(Vec3.atLowerCornerOf(state.hit.getDirection().getNormal()));
        long frame = System.nanoTime();
        // dt is in seconds, clamped to 0 through 0.05; on the first frame it is 0, so the brush
        // does not move.
        double dt = state.frame == 0 ? 0 : Math.clamp((frame - state.frame) / 1.0e9, 0, .05);
        state.frame = frame;
        // Snaps to the target on first use or when the target jumps more than one block.
        if (state.position == null || state.position.distanceToSqr(target) > 1) state.position = target;
        Vec3 before = state.position;
        // Exponential smoothing: at dt 0.016 each frame covers 1 − e^-0.576, about 44% of the
        // remaining gap.
        state.position = state.position.lerp(target, 1 - Math.exp(-dt * 36));
        double speed = dt > 0 ? state.position.distanceTo(before) / dt : 0;
        // Pressure eases toward half the speed in blocks per second, capped at 1, so 2 blocks per
        // second saturates it.
        state.pressure += (Math.min(1, speed * .5) - state.pressure) * (float) Math.min(1, dt * 16);
        // Projects the smoothed point onto the surface plane through target, so lag never lifts it
        // off or sinks it into the block.
        state.position = state.position.subtract(normal.scale(state.position.subtract(target).dot(normal)));

        PoseStack pose = e.getPoseStack();
        // Raised 0.004 off the surface and made camera-relative.
        Vec3 at = state.position.add(normal.scale(.004)).subtract(e.getCamera().getPosition());
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(BrushPose.rotation(normal, player.getViewVector(partial), new Vec3(0,1,0)));
        // The wobble angle reaches at most 1.2 degrees, at full pressure.
        pose.mulPose(Axis.ZP.rotationDegrees((float) Math.sin((mc.level.getGameTime() + partial) * 1.4) * state.pressure * 1.2f));
        // Pressure squashes the brush vertically by up to 12%.
        pose.scale(.65f, .65f * (1 - .12f * state.pressure), .65f);
        // Applied after rotation and scale, so at zero pressure this moves 0.325 blocks along the
        // brush's rotated up axis.
        pose.translate(0, .5, 0);
        // Light is sampled 0.05 off the surface, at the unsmoothed target.
        int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(target.add(normal.scale(.05))));
        mc.getItemRenderer().renderStatic(player.getUseItem(), ItemDisplayContext.NONE, light, OverlayTexture.NO_OVERLAY,
                pose, buffers, mc.level, player.getId());
        pose.popPose();
        return true;
    }
    private BrushClient() {
    }
}
