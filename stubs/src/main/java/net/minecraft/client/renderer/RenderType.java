// Stand-in for Minecraft's RenderType: a named draw setup (format, mode, state shards); buffers are kept per type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> VANILLA = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final CompositeState state;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, CompositeState state) {
        super(name, () -> state.shards().forEach(RenderStateShard::setupRenderState),
                () -> state.shards().forEach(RenderStateShard::clearRenderState));
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.state = state;
    }

    /**
     * affectsCrumbling and sortOnUpload are ignored in this stub; Minecraft uses them for the
     * block-breaking overlay and for sorting translucent quads before upload.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, state);
    }

    private static RenderType vanilla(String name, VertexFormat format, VertexFormat.Mode mode, ResourceLocation texture) {
        // These types carry only a texture shard, so shader() gives null and no lightmap, overlay,
        // cull or blend state is set up, unlike Minecraft's entity, line and gui types.
        return VANILLA.computeIfAbsent(name + (texture == null ? "" : "[" + texture + "]"), k -> create(name, format, mode, 1536, false, false,
                texture == null ? CompositeState.builder().createCompositeState(false)
                        : CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false)).createCompositeState(false)));
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return vanilla("entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return vanilla("entity_cutout", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return vanilla("entity_translucent", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType entityDecal(ResourceLocation texture) {
        return vanilla("entity_decal", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType lines() {
        return vanilla("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, null);
    }

    public static RenderType gui() {
        return vanilla("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, null);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public CompositeState state() {
        return state;
    }

    /** The texture unit 0 gets from this type's texture shard, or null. */
    public ResourceLocation texture() {
        return state.texture instanceof TextureStateShard t ? t.texture() : null;
    }

    /** The shader of this type's shader shard, or null. */
    public ShaderInstance shader() {
        return state.shader instanceof ShaderStateShard s ? s.shader() : null;
    }

    /** The state shards a render type is made of. */
    public static final class CompositeState {
        private final RenderStateShard shader;
        private final RenderStateShard texture;
        private final List<RenderStateShard> shards;

        private CompositeState(RenderStateShard shader, RenderStateShard texture, List<RenderStateShard> shards) {
            this.shader = shader;
            this.texture = texture;
            this.shards = List.copyOf(shards);
        }

        public static Builder builder() {
            return new Builder();
        }

        public List<RenderStateShard> shards() {
            return shards;
        }

        public static final class Builder {
            private RenderStateShard shader;
            private RenderStateShard texture;
            private final List<RenderStateShard> others = new ArrayList<>();

            public Builder setShaderState(ShaderStateShard s) {
                shader = s;
                return this;
            }

            public Builder setTextureState(EmptyTextureStateShard s) {
                texture = s;
                return this;
            }

            /**
             * Each of these setters appends, so setting one kind twice keeps both shards, where
             * Minecraft keeps only the last.
             */
            public Builder setOverlayState(RenderStateShard s) {
                others.add(s);
                return this;
            }

            public Builder setLightmapState(RenderStateShard s) {
                others.add(s);
                return this;
            }

            public Builder setTransparencyState(RenderStateShard s) {
                others.add(s);
                return this;
            }

            public Builder setCullState(RenderStateShard s) {
                others.add(s);
                return this;
            }

            public Builder setWriteMaskState(RenderStateShard s) {
                others.add(s);
                return this;
            }

            /**
             * outline is ignored; shards run shader, texture, then the rest in call order, where
             * Minecraft uses a fixed order of kinds.
             */
            public CompositeState createCompositeState(boolean outline) {
                List<RenderStateShard> all = new ArrayList<>();
                if (shader != null) all.add(shader);
                if (texture != null) all.add(texture);
                all.addAll(others);
                return new CompositeState(shader, texture, all);
            }
        }
    }
}
