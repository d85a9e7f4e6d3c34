// Stand-in for Minecraft's SimpleBakedModel: fixed lists of baked quads, not the real class.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Minecraft's SimpleBakedModel also holds ambient occlusion, GUI lighting and particle sprite
 * settings, which this stub leaves out.
 */
public class SimpleBakedModel implements BakedModel {
    private final List<BakedQuad> unculled;
    private final Map<Direction, List<BakedQuad>> culled;
    private final ItemOverrides overrides;
    private final ItemTransforms transforms;

    public SimpleBakedModel(List<BakedQuad> unculled, Map<Direction, List<BakedQuad>> culled, ItemOverrides overrides) {
        this(unculled, culled, overrides, ItemTransforms.NO_TRANSFORMS);
    }

    public SimpleBakedModel(List<BakedQuad> unculled, Map<Direction, List<BakedQuad>> culled, ItemOverrides overrides,
            ItemTransforms transforms) {
        this.unculled = List.copyOf(unculled);
        this.culled = new EnumMap<>(Direction.class);
        culled.forEach((side, quads) -> this.culled.put(side, List.copyOf(quads)));
        this.overrides = overrides;
        this.transforms = transforms;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return side == null ? unculled : culled.getOrDefault(side, List.of());
    }

    @Override
    public boolean isCustomRenderer() {
        return false;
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
