// Stand-in for Epic Knights' shield item renderer: draws a shield model of a plate and a handle, not the real class.
package com.magistuarmory.client.render.tileentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class HeraldryItemStackRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("magistuarmory", "textures/entity/heater_shield.png");
    private final ShieldModel model = new ShieldModel();

    public HeraldryItemStackRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int packedLight,
            int packedOverlay) {
        model.renderToBuffer(pose, buffers.getBuffer(model.renderType(TEXTURE)), packedLight, packedOverlay);
    }

    /** A plate of 12×22×1 pixels with a handle behind it. */
    public static class ShieldModel extends Model {
        private final ModelPart plate = new ModelPart(List.of(new ModelPart.Cube(0, 0, -6, -11, -2, 12, 22, 1, 0, false, 64, 64)), Map.of());
        private final ModelPart handle = new ModelPart(List.of(new ModelPart.Cube(26, 0, -1, -3, -1, 2, 6, 6, 0, false, 64, 64)), Map.of());

        public ShieldModel() {
            super(RenderType::entityCutoutNoCull);
        }

        /** The parts the heraldry is painted on. */
        public ModelPart[] plate() {
            return new ModelPart[] {plate};
        }

        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
            plate.render(pose, out, light, overlay, color);
            handle.render(pose, out, light, overlay, color);
        }
    }
}
