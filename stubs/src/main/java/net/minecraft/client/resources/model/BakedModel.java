// Stand-in for Minecraft's BakedModel with NeoForge's model extension: the members the mod and the item renderer call.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public interface BakedModel {
    /** The quads facing the side (culled with it), or those never culled when side is null. */
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);

    /** True when the item is drawn by its BlockEntityWithoutLevelRenderer instead of quads. */
    boolean isCustomRenderer();

    ItemOverrides getOverrides();

    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        return getQuads(state, side, random);
    }

    /**
     * Applies the model's display transform for the context to the pose and returns the model to
     * draw. No display transforms are read yet, so the pose stays as it is.
     */
    default BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean leftHand) {
        // NeoForge's default applies the model's display transform for the context; this stub
        // leaves the pose unchanged.
        return this;
    }

    default List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
        return List.of(this);
    }

    default List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
        // NeoForge picks the type from the item's render layer; this stub always gives the cutout
        // sheet.
        return List.of(Sheets.cutoutBlockSheet());
    }
}
