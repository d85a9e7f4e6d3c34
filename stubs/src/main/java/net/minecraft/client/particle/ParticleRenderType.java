// Stand-in for Minecraft's ParticleRenderType: which sheet a particle is drawn with.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Only the terrain sheet exists in this stub; Minecraft also defines opaque and translucent
 * particle sheets, among others.
 */
public final class ParticleRenderType {
    /** Particles textured from the block atlas, blended. */
    public static final ParticleRenderType TERRAIN_SHEET = new ParticleRenderType("TERRAIN_SHEET",
            RenderType.create("particle_terrain_sheet", DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS, 1536, false, false,
                    RenderType.CompositeState.builder()
                            .setTextureState(new RenderStateShard.TextureStateShard(InventoryMenu.BLOCK_ATLAS, false, false))
                            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                            .setLightmapState(RenderStateShard.LIGHTMAP)
                            .createCompositeState(false)));

    private final String name;
    private final RenderType renderType;

    private ParticleRenderType(String name, RenderType renderType) {
        this.name = name;
        this.renderType = renderType;
    }

    /** The render type the particles of this sheet are drawn into. */
    public RenderType renderType() {
        return renderType;
    }

    @Override
    public String toString() {
        return name;
    }
}
