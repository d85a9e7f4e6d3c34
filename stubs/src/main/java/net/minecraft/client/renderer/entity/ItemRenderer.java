// Stand-in for Minecraft's ItemRenderer: draws item stacks from their baked models, not the real class.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class ItemRenderer {
    private final ModelManager modelManager;
    private final ItemColors itemColors;
    private final Map<Item, IClientItemExtensions> clientExtensions;

    /** clientExtensions: the items' client extensions, as RegisterClientExtensionsEvent fills them. */
    public ItemRenderer(ModelManager modelManager, ItemColors itemColors, Map<Item, IClientItemExtensions> clientExtensions) {
        this.modelManager = modelManager;
        this.itemColors = itemColors;
        this.clientExtensions = clientExtensions;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    /** The stack's inventory model, as its overrides resolve it (the missing model when they give none). */
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        // The game swaps in separate in-hand models for the trident and the spyglass here; this
        // one never does.
        BakedModel model = modelManager.getItemModel(stack);
        BakedModel resolved = model.getOverrides().resolve(model, stack, level instanceof ClientLevel client ? client : null, entity, seed);
        return resolved == null ? modelManager.getMissingModel() : resolved;
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay, PoseStack pose,
            MultiBufferSource buffers, Level level, int seed) {
        renderStatic(null, stack, context, false, pose, buffers, level, packedLight, packedOverlay, seed);
    }

    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
            MultiBufferSource buffers, Level level, int packedLight, int packedOverlay, int seed) {
        if (stack.isEmpty()) return;
        render(stack, context, leftHand, pose, buffers, packedLight, packedOverlay, getModel(stack, level, entity, seed));
    }

    /**
     * Applies the model's transform for the context, centres the unit block on the pose, and draws
     * either through the item's custom renderer (a built-in model) or each render pass's quads into
     * its render types. A built-in model with no custom renderer draws nothing: the game's own
     * built-in items aren't drawn by the stand-in.
     */
    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose, MultiBufferSource buffers,
            int packedLight, int packedOverlay, BakedModel model) {
        if (stack.isEmpty()) return;
        pose.pushPose();
        model = model.applyTransform(context, pose, leftHand);
        pose.translate(-0.5F, -0.5F, -0.5F);
        if (model.isCustomRenderer()) {
            IClientItemExtensions extensions = clientExtensions.get(stack.getItem());
            BlockEntityWithoutLevelRenderer custom = extensions == null ? null : extensions.getCustomRenderer();
            if (custom != null) custom.renderByItem(stack, context, pose, buffers, packedLight, packedOverlay);
        } else {
            // No enchantment glint is drawn: each pass goes straight into the plain buffer of its
            // render type, where the game wraps foiled stacks in a foil buffer.
            for (BakedModel pass : model.getRenderPasses(stack, true))
                for (RenderType type : pass.getRenderTypes(stack, true))
                    renderModelLists(pass, stack, packedLight, packedOverlay, pose, buffers.getBuffer(type));
        }
        pose.popPose();
    }

    /** Emits the model's quads, culled sides first and the unculled ones last, each side picked with seed 42. */
    public void renderModelLists(BakedModel model, ItemStack stack, int packedLight, int packedOverlay, PoseStack pose, VertexConsumer out) {
        for (Direction side : Direction.values())
            renderQuadList(pose, out, model.getQuads(null, side, RandomSource.create(42L)), stack, packedLight, packedOverlay);
        renderQuadList(pose, out, model.getQuads(null, null, RandomSource.create(42L)), stack, packedLight, packedOverlay);
    }

    /** Each quad's vertex colours times the item's tint for its tint index (white when untinted). */
    private void renderQuadList(PoseStack pose, VertexConsumer out, List<BakedQuad> quads, ItemStack stack, int packedLight, int packedOverlay) {
        for (BakedQuad quad : quads) {
            int tint = quad.isTinted() && !stack.isEmpty() ? itemColors.getColor(stack, quad.getTintIndex()) : -1;
            int[] data = quad.getVertices();
            for (int v = 0; v + 8 <= data.length; v += 8) {
                int abgr = data[v + 3];
                int packedNormal = data[v + 7];
                float nx = (byte) packedNormal / 127.0F, ny = (byte) (packedNormal >> 8) / 127.0F, nz = (byte) (packedNormal >> 16) / 127.0F;
                if (packedNormal == 0 && quad.getDirection() != null) {
                    nx = quad.getDirection().getStepX();
                    ny = quad.getDirection().getStepY();
                    nz = quad.getDirection().getStepZ();
                }
                // The vertex's baked light, the one int of the eight that is not read, is ignored,
                // so every vertex gets packedLight, where NeoForge keeps the brighter of the two,
                // as for emissive quads.
                out.addVertex(pose.last(), Float.intBitsToFloat(data[v]), Float.intBitsToFloat(data[v + 1]), Float.intBitsToFloat(data[v + 2]))
                        .setColor(mul(abgr, tint >> 16), mul(abgr >> 8, tint >> 8), mul(abgr >> 16, tint), mul(abgr >>> 24, tint >>> 24))
                        .setUv(Float.intBitsToFloat(data[v + 4]), Float.intBitsToFloat(data[v + 5]))
                        .setOverlay(packedOverlay).setLight(packedLight).setNormal(pose.last(), nx, ny, nz);
            }
        }
    }

    private static int mul(int a, int b) {
        return (a & 255) * (b & 255) / 255;
    }
}
