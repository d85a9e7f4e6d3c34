/*
 * Draws blood films, their wet gloss highlights, and airborne drops and mist at the stage after
 * block entities. Once per game tick it picks the films within the configured range, sorts them
 * nearest first, and keeps at most 512 or the configured count. Each frame then emits film quads
 * from farthest to nearest and flushes them. Next it meshes gloss for wet films near the camera,
 * then drops and impact mist through one shared sink. Every vertex is written relative to
 * viewOrigin, which render sets to the camera before emitting anything, into one lazily created
 * buffer source.
 */
package dev.elrerel.hematic.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elrerel.hematic.Hematic;
import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.SurfaceGeometry;
import dev.elrerel.hematic.SurfaceKey;
import dev.elrerel.hematic.compat.PhysicsSpaces;
import dev.elrerel.hematic.core.FluidPalette;
import dev.elrerel.hematic.core.SurfaceFrame;
import dev.elrerel.hematic.core.WetHighlights;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class BloodRenderer {
    private static final ResourceLocation DROP = Hematic.id("textures/effect/drop.png");
    /**
     * Private immediate buffer source with a 262144-byte (1 << 18) backing buffer, created on the
     * first render that gets past the early returns.
     */
    private static MultiBufferSource.BufferSource buffers;
    /**
     * Subtracted from every vertex so the floats sent to the GPU stay small near the camera;
     * render sets it each frame before any vertex call.
     */
    private static Vec3 viewOrigin = Vec3.ZERO;
    /**
     * Game time of the last film selection; Long.MIN_VALUE forces a selection on the first frame.
     */
    private static long selectedTick = Long.MIN_VALUE;
    /**
     * Films chosen for the current tick, ordered nearest first; kept between frames of the same
     * tick.
     */
    private static final ArrayList<SurfaceKey> selected = new ArrayList<>();
    /**
     * Squared camera distance per selected film, used only as the sort key.
     */
    private static final Map<SurfaceKey, Double> distances = new HashMap<>();
    /**
     * Per-frame surface transforms filled by the film pass so the gloss pass reuses them without
     * recomputing.
     */
    private static final Map<SurfaceKey, SurfaceFrame> frames = new HashMap<>();
    /**
     * Films that qualify for gloss, appended in far-to-near order because the film pass walks
     * selected backwards.
     */
    private static final ArrayList<SurfaceKey> glossy = new ArrayList<>();

    public static void render(RenderLevelStageEvent event) {
        // Returns early for other stages, for hidden blood, and during shader shadow passes.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || !ClientBlood.visible
                || !HematicConfig.VISIBLE.get() || ShaderCompatibility.shadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (buffers == null) buffers = MultiBufferSource.immediate(new ByteBufferBuilder(1 << 18));
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        pose.pushPose();
        viewOrigin = camera;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double range = HematicConfig.RENDER_DISTANCE.get();
        // Reselects only when game time changes, so frames within one tick share the list even if
        // the camera moves. For example, range 32 compares against 1024 squared blocks.
        if (selectedTick != mc.level.getGameTime()) {
            selectedTick = mc.level.getGameTime();
            selected.clear();
            distances.clear();
            for (SurfaceKey k : ClientBlood.FILMS.keySet()) {
                // Distance is measured from the film's centre after PhysicsSpaces maps it to world
                // space, so films in moving spaces are judged where they appear.
                double d = PhysicsSpaces.world(mc.level, k.point(.5, .5)).distanceToSqr(camera);
                if (d < range * range) { selected.add(k); distances.put(k, d); }
            }
            selected.sort(Comparator.comparingDouble(k -> distances.get(k)));
            // A configured count of 800 becomes 512 and 100 stays 100; clearing the tail sublist
            // drops the farthest films.
            int limit = Math.min(512, HematicConfig.RENDER_FILMS.get());
            if (selected.size() > limit) selected.subList(limit, selected.size()).clear();
        }
        PuddleAppearance.refresh();
        double time = mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        ClientBlood.refreshVisibleGeometry(selected);
        BloodAtlas.prepare(selected, time);
        // The compatible path applies when shader compatibility is on or the custom shader is
        // missing. There, wetness is baked into vertex colour; otherwise the field shader gets its
        // uniforms here.
        boolean compatible = ShaderCompatibility.compatible() || BloodRenderTypes.shader == null;
        boolean pixel = HematicConfig.STYLE.get() == HematicConfig.BloodStyle.PIXEL;
        if (!compatible) BloodRenderTypes.fieldUniforms(BloodAtlas.blend(time), HematicConfig.GLOSS.get(), BloodAtlas.grid(), camera);
        RenderType filmType = compatible ? BloodAtlas.compatibleType(time, pixel) : BloodAtlas.type();
        VertexConsumer filmBuffer = buffers.getBuffer(filmType);
        glossy.clear(); frames.clear();

        // Walks from the farthest film to the nearest. The frame is cached before the visibility
        // checks, so every selected key has an entry even when culled.
        for (int i = selected.size() - 1; i >= 0; i--) {
            SurfaceKey key = selected.get(i);
            SurfaceFrame frame = PhysicsSpaces.frame(mc.level, key.pos(), partial);
            frames.put(key, frame);
            // The selection can be a tick old, so this rechecks that the chunk is loaded, the
            // block is not air, the atlas is ready and the film still exists. It also tests the
            // frustum against bounds grown by 0.02.
            if (!mc.level.hasChunkAt(key.pos()) || mc.level.getBlockState(key.pos()).isAir()
                    || !BloodAtlas.ready(key) || !ClientBlood.FILMS.containsKey(key)
                    || !ClientBlood.surfaceVisible(key)
                    || !event.getFrustum().isVisible(frame.bounds().inflate(.02))) continue;
            Vec3 center = frame.point(key.point(.5, .5));
            Vec3 normal = frame.normal(key.normal());
            // Back-face cull: skips films whose plane has the camera more than 0.02 behind it.
            if (camera.subtract(center).dot(normal) < -.02) continue;
            // Light is sampled 0.05 outward from the centre, so it comes from the open side and
            // not from inside the block.
            int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(center.add(normal.scale(.05))));
            // Fixed directional shading: up-facing gives 1.0, ±x gives 0.88, ±z gives 0.78, and
            // down-facing gives 0.52.
            float shading = (float) Math.min(1, .52 + .48 * Math.max(0, normal.y)
                    + .26 * Math.abs(normal.z) + .36 * Math.abs(normal.x));
            // Wetness decays exponentially since the film was last fed
            float alive = (float) Math.exp(-Math.max(0, time - ClientBlood.FILMS.get(key).lastTick)
                    * 3.5 / (HematicConfig.DRY_SECONDS.get() * 20.0));
            // alive falls from 1 toward 0. With DRY_SECONDS at 10 the divisor is 200 ticks, so 200
            // ticks after feeding it is e^-3.5, about 0.03. BloodGlow.film also receives this
            // value.
            light = BloodGlow.apply(light, BloodGlow.film(key, ClientBlood.FILMS.get(key), alive));
            // Lifted 0.0013 along the normal to sit just off the block face. In compatible mode,
            // wetness brightens red from 0.79 and blue from 0.86 toward full, with alpha 1.
            // Otherwise colour is plain shading and alpha carries alive.
            quad(pose, filmBuffer, key, frame, .0013,
                    shading * (compatible ? .79f + .21f * alive : 1),
                    shading * (compatible ? .9f + .1f * alive : 1),
                    shading * (compatible ? .86f + .14f * alive : 1),
                    compatible ? 1 : alive, light);
            // Gloss is limited to compatible mode with gloss enabled, films within 24 blocks (576
            // squared), and alive above 0.005.
            if (compatible && HematicConfig.GLOSS.get() && center.distanceToSqr(camera) < 576
                    && alive > .005) glossy.add(key);
        }
        // Films are flushed before the gloss batch begins, so the highlights draw over finished
        // films.
        buffers.endBatch(filmType);
        if (!glossy.isEmpty() && BloodAtlas.glossType() != null) {
            WetHighlights.Sun sun = SurfaceGloss.begin(mc.level, event.getPartialTick()
                    .getGameTimeDeltaPartialTick(false));
            RenderType glintType = BloodAtlas.glossType();
            VertexConsumer glint = buffers.getBuffer(glintType);
            // glossy was filled far to near, so walking it backwards starts at the nearest film;
            // the 96 cap keeps only the nearest 96.
            for (int i = glossy.size() - 1, count = 0; i >= 0 && count < 96; i--, count++) {
                SurfaceKey key = glossy.get(i);
                SurfaceFrame frame = frames.get(key);
                int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(
                        frame.point(key.point(.5, .5)).add(frame.normal(key.normal()).scale(.05))));
                double exposure = SurfaceGloss.exposure(key, sun, light, frame);
                if (exposure <= 0) continue;
                double alive = Math.exp(-Math.max(0, time - ClientBlood.FILMS.get(key).lastTick)
                        * 3.5 / (HematicConfig.DRY_SECONDS.get() * 20.0));
                // The sun direction and camera are moved into the surface frame's local space for
                // WetHighlights, and each mesh point is mapped back through frame.point.
                WetHighlights.Sun localSun = new WetHighlights.Sun(frame.inverseVector(sun.direction())
                        .normalize(), sun.red(), sun.green(), sun.blue(), sun.strength());
                for (WetHighlights.Patch patch : SurfaceGloss.patches(key))
                    WetHighlights.mesh(patch, frame.inverse(camera), localSun, alive, exposure,
                            (p, n, u, v, a) -> glossVertex(pose, glint, frame.point(p),
                                    BloodAtlas.u(key, u), BloodAtlas.v(key, v),
                                    sun.red(), sun.green(), sun.blue(), a));
            }
            buffers.endBatch(glintType);
        }
        // The non-compatible shader's uniforms are reset with 1 before the drops are drawn.
        if (!compatible) BloodRenderTypes.uniforms(1, HematicConfig.GLOSS.get());

        RenderType jetType = compatible ? BloodRenderTypes.compatibleJet(pixel) : BloodRenderTypes.jet();
        VertexConsumer dropBuffer = buffers.getBuffer(jetType);
        // pigment must be set before the vertices it colours. Pigment 0 uses a fixed dark red
        // (0.58, 0.025, 0.085), and other ids come from FluidPalette. Every channel is scaled by
        // fresnel, with alpha 1.
        LiquidMesh.Sink dropSink = new LiquidMesh.Sink() {
            int pigment;
            @Override
            public void pigment(int id) { pigment = id; }
            @Override
            public void vertex(Vec3 p, Vec3 n, float u, float v, float fresnel, int light) {
                FluidPalette color = FluidPalette.of(pigment);
                float red = (pigment == 0 ? .58f : color.red()) * fresnel;
                float green = (pigment == 0 ? .025f : color.green()) * fresnel;
                float blue = (pigment == 0 ? .085f : color.blue()) * fresnel;
                BloodRenderer.vertex(pose, dropBuffer, p, u, v, red, green, blue, 1, n,
                        BloodGlow.apply(light, BloodGlow.drop(pigment)));
            }
        };
        // Drop light is sampled at each vertex's own block rather than a surface offset.
        ToIntFunction<Vec3> dropLight = p -> LevelRenderer.getLightColor(mc.level, BlockPos.containing(p));
        boolean pixelDrops = HematicConfig.STYLE.get() == HematicConfig.BloodStyle.PIXEL;
        LiquidMesh.render(ClientBlood.DROPS, partial, HematicConfig.MESH_DETAIL.get(), pixelDrops,
                camera, HematicConfig.LOD.get(), dropLight, dropSink);
        ImpactMist.render(partial, pixelDrops, camera, dropLight, dropSink);
        // Flushes the remaining drop and mist batches.
        buffers.endBatch();
        pose.popPose();
    }

    /**
     * Emits one quad per rect from ClientBlood.faces, pushed out by offset along the frame normal.
     * The corner order is reversed for SOUTH, DOWN and WEST faces, so the winding follows each
     * face's orientation. Rect coordinates feed both key.point and the atlas UV lookup.
     */
    private static void quad(PoseStack pose, VertexConsumer consumer, SurfaceKey key, SurfaceFrame frame, double offset, float r, float g, float b, float a, int light) {
        Vec3 normal = frame.normal(key.normal());
        Vec3 off = normal.scale(offset);
        boolean forward = key.face() == Direction.SOUTH || key.face() == Direction.DOWN || key.face() == Direction.WEST;
        for (SurfaceGeometry.Rect rect : ClientBlood.faces(key)) {
            double u0 = rect.u0(), v0 = rect.v0(), u1 = rect.u1(), v1 = rect.v1();
            double[][] uv = forward ? new double[][]{{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}} :
                    new double[][]{{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};
            for (double[] v : uv) vertex(pose, consumer, frame.point(key.point(v[0], v[1])).add(off),
                    BloodAtlas.u(key, v[0]), BloodAtlas.v(key, v[1]), r, g, b, a, normal, light);
        }
    }

    /**
     * The gloss format takes only position, UV and colour, with no light or normal. Alpha is
     * boosted fourfold, so a mesh alpha of 0.1 becomes 0.4.
     */
    private static void glossVertex(PoseStack pose, VertexConsumer out, Vec3 p, float u, float v,
                                    float r, float g, float b, float alpha) {
        out.addVertex(pose.last(), (float) (p.x - viewOrigin.x), (float) (p.y - viewOrigin.y),
                        (float) (p.z - viewOrigin.z))
                .setUv(u, v).setColor(r, g, b, alpha * 4f);
    }

    /**
     * Full vertex for films and drops: camera-relative position, colour, UV, no overlay, packed
     * light and a pose-transformed normal.
     */
    private static void vertex(PoseStack pose, VertexConsumer out, Vec3 p, float u, float v, float r, float g, float b, float a, Vec3 n, int light) {
        out.addVertex(pose.last(), (float) (p.x - viewOrigin.x), (float) (p.y - viewOrigin.y), (float) (p.z - viewOrigin.z))
                .setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose.last(), (float) n.x, (float) n.y, (float) n.z);
    }

    private BloodRenderer() {
    }
}
