/*
 * Builds the render types used to draw blood: single-texture variants on vanilla shaders, and
 * liquid variants on the custom shader that bind four textures at once. The custom shader is held
 * in a static field. While it is null, jet falls back to a vanilla translucent type and the
 * uniform setters do nothing. Dissolve, neutral jet and liquid jet types are created lazily and
 * cached, while compatible, gloss and field build a new type on each call. Uniform values are
 * written into the shader by uniforms and fieldUniforms before drawing.
 */
package dev.elrerel.hematic.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.elrerel.hematic.Hematic;
import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.core.BloodAppearance;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class BloodRenderTypes {
    /**
     * Read each time a liquid type is set up, through the supplier in create.
     */
    public static ShaderInstance shader;

    /**
     * Vanilla translucent entity shader over one texture, with blur on except in pixel style and
     * mipmaps off; colour and depth are both written.
     */
    public static RenderType compatible(ResourceLocation blood, boolean pixel) {
        // The two flags before the state turn off crumbling support and turn on sorting of quads
        // when the buffer is uploaded.
        return RenderType.create("hematic_compatible", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(blood, !pixel, false))
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .setLightmapState(RenderStateShard.LIGHTMAP)
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
                        .createCompositeState(false));
    }

    /**
     * Writes colour only and leaves depth untouched, so the highlight does not hide what is drawn
     * after it.
     */
    public static RenderType gloss(ResourceLocation gloss, boolean pixel) {
        return RenderType.create("hematic_wet_gloss", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 4096,
                false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader))
                        .setTextureState(new RenderStateShard.TextureStateShard(gloss, !pixel, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .createCompositeState(false));
    }

    /**
     * Index 0 holds the smooth variant and index 1 the pixel one; each is filled on first request.
     */
    private static final RenderType[] compatibleJets = new RenderType[2];

    private static final RenderType[] dissolved = new RenderType[2];

    public static RenderType dissolved(boolean pixel) {
        int k = pixel ? 1 : 0;
        // Same state as compatible, but over the dissolve texture and without depth writes.
        if (dissolved[k] == null) dissolved[k] = RenderType.create("hematic_dissolved", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(
                                Hematic.id("textures/effect/dissolve" + (pixel ? "_pixel" : "") + ".png"), !pixel, false))
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .setLightmapState(RenderStateShard.LIGHTMAP)
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .createCompositeState(false));
        return dissolved[k];
    }

    public static RenderType compatibleJet(boolean pixel) {
        int k = pixel ? 1 : 0;
        if (compatibleJets[k] == null)
            compatibleJets[k] = compatible(Hematic.id("textures/effect/stream_neutral" + (pixel ? "_pixel" : "") + ".png"), pixel);
        return compatibleJets[k];
    }

    /**
     * Binds the atlas to samplers 0 and 1 and the grid to samplers 3 and 4; not cached, so each
     * call makes a new type.
     */
    public static RenderType field(ResourceLocation atlas, ResourceLocation grid) {
        return create(atlas, atlas, grid, grid);
    }

    public static RenderType jet() {
        // Without the custom shader, the plain stream texture is drawn on a vanilla translucent
        // type; once the shader exists, the liquid type is built once and reused.
        if (shader == null) return RenderType.entityTranslucent(Hematic.id("textures/effect/stream.png"));
        if (jet == null) {
            ResourceLocation color = Hematic.id("textures/effect/stream.png");
            ResourceLocation props = Hematic.id("textures/effect/stream_props.png");
            jet = create(color, props, color, props);
        }
        return jet;
    }

    private static RenderType jet;

    // Binds the four textures to the shader's samplers 0, 1, 3 and 4 when the type is set up.
    private static RenderType create(ResourceLocation atlasA, ResourceLocation atlasB, ResourceLocation gridA, ResourceLocation gridB) {
        // Unit 2 is skipped, leaving it to the lightmap bound by the LIGHTMAP state, and the clear
        // step does nothing.
        RenderStateShard.EmptyTextureStateShard textures = new RenderStateShard.EmptyTextureStateShard(() -> {
            RenderSystem.setShaderTexture(0, atlasA);
            RenderSystem.setShaderTexture(1, atlasB);
            RenderSystem.setShaderTexture(3, gridA);
            RenderSystem.setShaderTexture(4, gridB);
        }, () -> {
        });
        return RenderType.create("hematic_liquid", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                        .setTextureState(textures)
                        .setLightmapState(RenderStateShard.LIGHTMAP)
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
                        .createCompositeState(false));
    }

    public static void uniforms(float blend, boolean gloss) {
        if (shader == null) return;
        // FieldMode -1 marks a non-field draw; safeGetUniform ignores any uniform the shader
        // lacks.
        shader.safeGetUniform("FieldMode").set(-1f);
        shader.safeGetUniform("PixelStyle").set(HematicConfig.STYLE.get() == HematicConfig.BloodStyle.PIXEL ? 1f : 0f);
        shader.safeGetUniform("Blend").set(blend);
        shader.safeGetUniform("WetHighlights").set(gloss ? 1f : 0f);
    }

    public static void fieldUniforms(float blend, boolean gloss, int grid, Vec3 camera) {
        // Sets the shared uniforms first, then overrides FieldMode with 1 further down.
        uniforms(blend, gloss);
        if (shader == null) return;
        shader.safeGetUniform("PuddleOpacity").set(BloodAppearance.opacity);
        shader.safeGetUniform("EdgeSoftness").set(BloodAppearance.softness);
        shader.safeGetUniform("OutlineStrength").set(BloodAppearance.outline);
        int c = BloodAppearance.color;
        int o = BloodAppearance.outlineColor;
        // Splits 0xRRGGBB into floats from 0 to 1; for example, 0x8A0303 gives about 0.541, 0.012
        // and 0.012.
        shader.safeGetUniform("BloodColor").set(((c >>> 16) & 0xFF) / 255f, ((c >>> 8) & 0xFF) / 255f, (c & 0xFF) / 255f);
        shader.safeGetUniform("OutlineColor").set(((o >>> 16) & 0xFF) / 255f, ((o >>> 8) & 0xFF) / 255f, (o & 0xFF) / 255f);
        shader.safeGetUniform("FieldMode").set(1f);
        shader.safeGetUniform("AtlasGrid").set(grid);
        // Java's remainder keeps the sign, so a camera x of -70 gives -6 and 70 gives 6; the
        // values stay strictly between -64 and 64.
        shader.safeGetUniform("WorldOffset").set((float) (camera.x % 64), (float) (camera.y % 64), (float) (camera.z % 64));
    }

    private BloodRenderTypes() {
    }
}
