// Stand-in for Minecraft's RenderStateShard: a named piece of render state with its setup and clear steps.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER =
            new ShaderStateShard(GameRenderer::getRendertypeEntityTranslucentShader);
    public static final RenderStateShard OVERLAY = plain("overlay");
    public static final RenderStateShard LIGHTMAP = plain("lightmap");
    public static final RenderStateShard TRANSLUCENT_TRANSPARENCY = new RenderStateShard("translucent_transparency",
            RenderSystem::enableBlend, RenderSystem::disableBlend) {
    };
    public static final RenderStateShard NO_CULL = plain("no_cull");
    public static final RenderStateShard COLOR_DEPTH_WRITE = plain("color_depth_write");
    public static final RenderStateShard COLOR_WRITE = plain("color_write");

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    /**
     * Setup and clear do nothing here, so lightmap, overlay, cull and write-mask shards change no
     * GL state, unlike in Minecraft.
     */
    private static RenderStateShard plain(String name) {
        return new RenderStateShard(name, () -> {
        }, () -> {
        }) {
        };
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    /** Selects the shader a draw runs with. */
    public static class ShaderStateShard extends RenderStateShard {
        private final Supplier<ShaderInstance> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            // No setup step in this stub; in Minecraft, setting this shard up makes its shader the
            // current one.
            super("shader", () -> {
            }, () -> {
            });
            this.shader = shader;
        }

        public ShaderInstance shader() {
            return shader.get();
        }
    }

    /** Binds textures to the shader's units: nothing by itself; the given steps do it. */
    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
            super("texture", setupState, clearState);
        }

        public EmptyTextureStateShard() {
            this(() -> {
            }, () -> {
            });
        }
    }

    /** Binds one texture to unit 0. */
    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // blur and mipmap are ignored here; Minecraft sets the texture's filtering from them.
            super(() -> RenderSystem.setShaderTexture(0, texture), () -> {
            });
            this.texture = texture;
        }

        public ResourceLocation texture() {
            return texture;
        }
    }
}
