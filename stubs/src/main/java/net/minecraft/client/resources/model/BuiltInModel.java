// Stand-in for Minecraft's BuiltInModel: an item model drawn by the item's own renderer (builtin/entity), not the real class.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

/** No quads of its own: the item renderer hands it to the item's BlockEntityWithoutLevelRenderer. */
public class BuiltInModel implements BakedModel {
    private final ItemTransforms transforms;
    private final ItemOverrides overrides;

    public BuiltInModel(ItemTransforms transforms, ItemOverrides overrides) {
        this.transforms = transforms;
        this.overrides = overrides;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return List.of();
    }

    @Override
    public boolean isCustomRenderer() {
        return true;
    }

    @Override
    public ItemOverrides getOverrides() {
        return overrides;
    }

    @Override
    public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean leftHand) {
        transforms.getTransform(context).apply(leftHand, pose);
        return this;
    }
}
