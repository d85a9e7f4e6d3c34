/*
 * Receives blood-dissolving hits from server packets, turns them into clouds in one shared pool,
 * advances that pool each client tick against a water medium, and draws it after block entities.
 * Both receive and tick reach the medium through medium(), which builds it lazily for the loaded
 * level and resets its per-tick cache on every call. clear() empties the pool and drops the
 * medium, so the next use rebuilds it against whatever level is loaded then. Rendering writes into
 * an immediate buffer that is created once and reused, then draws only the dissolved render type.
 */
package dev.elrerel.hematic.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elrerel.hematic.BloodNetwork;
import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.core.WaterDissolve;
import dev.elrerel.hematic.core.WaterMesh;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The client end of blood dissolving in water: the cloud pool fed by server packets, the
 * water medium it reads, and its render after block entities into a private immediate
 * buffer that is flushed only for its own render type.
 */
@EventBusSubscriber(modid = "hematic", value = Dist.CLIENT)
public final class WaterBlood {

    /**
     * The pool is shared by receive, tick and render, and its clouds persist across ticks until
     * clear() empties it.
     */
    private static final WaterDissolve.Pool POOL = new WaterDissolve.Pool();
    private static WaterMedium medium;
    private static MultiBufferSource.BufferSource buffers;

    private WaterBlood() {}

    /**
     * Callers must make sure a level exists first, because the medium is bound to the level loaded
     * when it is built. Calling beginTick on every access drops water lookups cached during an
     * earlier game tick.
     */
    private static WaterMedium medium() {
        if (medium == null) {
            medium = new WaterMedium(Minecraft.getInstance().level);
        }
        medium.beginTick();
        return medium;
    }

    /** Emits a cloud into the pool for every water hit in the packet. */
    public static void receive(BloodNetwork.Dissolves packet) {
        // A packet that arrives with no level loaded is dropped, since medium() would otherwise be
        // built on a null level.
        if (Minecraft.getInstance().level == null) return;
        var medium = medium();
        for (var hit : packet.hits()) {
            POOL.emit(hit.position(), hit.momentum(), hit.amount(), hit.seed(),
                    hit.surface(), medium, hit.pigment());
        }
    }

    /** Advances the pool, or clears it when there is no level or blood is hidden. */
    public static void tick() {
        var client = Minecraft.getInstance();
        // Hiding blood clears the pool instead of pausing it, so clouds emitted earlier are
        // discarded rather than shown again later.
        if (client.level == null || !ClientBlood.visible || !HematicConfig.VISIBLE.get()) {
            clear();
            return;
        }
        // With no clouds, the medium is neither created nor touched.
        if (!POOL.clouds.isEmpty()) POOL.tick(medium());
    }

    public static void clear() {
        POOL.clear();
        // Nulling the medium makes the next medium() bind to the current level, which keeps a
        // world change from reusing the old level.
        medium = null;
    }

    public static int nodeCount() {
        return POOL.nodeCount();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        var client = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || client.level == null) return;
        if (POOL.clouds.isEmpty() || !ClientBlood.visible || !HematicConfig.VISIBLE.get()) return;
        // Clouds are not drawn in a shader pack's shadow pass.
        if (ShaderCompatibility.shadowPass()) return;
        if (buffers == null) {
            // Starts with 65536 bytes, and the same buffer is reused every frame after that.
            buffers = MultiBufferSource.immediate(new ByteBufferBuilder(65536));
        }

        // The PIXEL style selects both the pixelized render type and the pixelized mesh path.
        var pixelized = HematicConfig.STYLE.get() == HematicConfig.BloodStyle.PIXEL;
        var type = BloodRenderTypes.dissolved(pixelized);
        var consumer = buffers.getBuffer(type);

        var camera = event.getCamera().getPosition();
        var pose = event.getPoseStack();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Vertices are made camera-relative before they become floats: with a vertex at x = 100.5
        // and the camera at x = 100.0, the local x is 0.5. Each vertex's light comes from the
        // block containing its point, and every normal points straight up.
        WaterMesh.render(POOL, partialTick, camera, pixelized,
                // Render distance setting, capped at 64.
                Math.min(64, HematicConfig.RENDER_DISTANCE.get()),
                p -> LevelRenderer.getLightColor(client.level, BlockPos.containing(p)),
                (position, u, v, r, g, b, a, light) -> consumer.addVertex(pose.last(),
                                (float) (position.x - camera.x), (float) (position.y - camera.y), (float) (position.z - camera.z))
                        .setColor(r, g, b, a).setUv(u, v)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(pose.last(), 0f, 1f, 0f));
        // Drawing happens here, inside the AFTER_BLOCK_ENTITIES stage, instead of waiting for a
        // later flush.
        buffers.endBatch(type);   // only this type
    }
}
