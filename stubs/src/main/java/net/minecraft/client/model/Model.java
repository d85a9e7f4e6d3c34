// Stand-in for Minecraft's Model: something drawn into a vertex consumer, with the render type for its texture.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public abstract class Model {
    protected final Function<ResourceLocation, RenderType> renderType;

    public Model(Function<ResourceLocation, RenderType> renderType) {
        this.renderType = renderType;
    }

    public final RenderType renderType(ResourceLocation texture) {
        return renderType.apply(texture);
    }

    /** Draws the model; color is ARGB, -1 for white. */
    public abstract void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay, int color);

    public final void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay) {
        renderToBuffer(pose, out, light, overlay, -1);
    }
}
