/*
 * Draws the brush item from the standalone body model into the cutout block sheet.
 * renderingEntity, which BrushClient sets and clears around each living-entity render, tells it
 * which player holds the stack. In third person that lets it skip the hand while BrushClient draws
 * the brush at the surface.
 */
package dev.elrerel.hematic.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elrerel.hematic.Hematic;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class BrushItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Standalone model location for the body that renderByItem draws.
     */
    public static final ModelResourceLocation BODY = new ModelResourceLocation(Hematic.id("item/brush_body"), "standalone");
    /**
     * Null outside a living-entity render, which makes the third-person skip never apply.
     */
    public static LivingEntity renderingEntity;

    public BrushItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    /**
     * Shadow passes still draw the brush in hand.
     */
    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        // While the brush touches a surface, BrushClient draws it there instead of in the hand
        if ((context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND)
                && renderingEntity instanceof Player player
                && !ShaderCompatibility.shadowPass() && BrushClient.inContact(player))
            return;
        Minecraft mc = Minecraft.getInstance();
        // Drawn into the cutout block sheet, which BrushClient flushes after placing brushes on
        // surfaces.
        mc.getItemRenderer().renderModelLists(mc.getModelManager().getModel(BODY), stack,
                light, overlay, pose, buffers.getBuffer(Sheets.cutoutBlockSheet()));
    }
}
