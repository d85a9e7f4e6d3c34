package dev.elrerel.hematic.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Wraps a model and adds the blood quads of its bloodied variant to it.
 *
 * A blood quad is one with tint index 1 or a {@code weapon_blood} sprite.
 */
public final class BloodOverlayModel extends BakedModelWrapper<BakedModel> {
    /**
     * Holds seven lists. Index 0 has the unculled quads, and 1 to 6 follow Direction ordinals.
     */
    private final List<List<BakedQuad>> quads;

    private BloodOverlayModel(BakedModel base, List<List<BakedQuad>> quads) {
        super(base);
        this.quads = quads;
    }

    /**
     * Returns {@code base} itself when there is nothing to overlay.
     */
    public static BakedModel of(BakedModel base, BakedModel blooded) {
        // Returns base unchanged when there is nothing to merge or the model renders itself.
        if (base == null || blooded == null || base.isCustomRenderer() || blooded == base) return base;
        List<List<BakedQuad>> out = new ArrayList<>(7);
        int overlay = 0;
        for (int slot = 0; slot < 7; slot++) {
            // Slot 1 to 6 maps to Direction ordinal 0 to 5, matching the lookup in getQuads.
            Direction face = slot == 0 ? null : Direction.values()[slot - 1];
            // The fixed seed makes both models pick the same random quad variants. The quads are
            // collected once, here.
            List<BakedQuad> merged = new ArrayList<>(base.getQuads(null, face, RandomSource.create(42)));
            for (BakedQuad quad : blooded.getQuads(null, face, RandomSource.create(42)))
                if (blood(quad)) {
                    merged.add(quad);
                    overlay++;
                }
            out.add(List.copyOf(merged));
        }
        // When the bloodied model contributes no blood quads, no wrapper is made.
        return overlay == 0 ? base : new BloodOverlayModel(base, List.copyOf(out));
    }

    /** Whether a quad belongs to the blood overlay. */
    private static boolean blood(BakedQuad quad) {
        if (quad.getTintIndex() == 1) return true;
        TextureAtlasSprite sprite = quad.getSprite();
        return sprite != null && sprite.contents().name().getPath().contains("weapon_blood");
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction face, RandomSource random) {
        return quads.get(face == null ? 0 : face.ordinal() + 1);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction face, RandomSource random, ModelData data, RenderType type) {
        // Model data and render type are ignored, and the same merged quads are returned for every
        // pass.
        return getQuads(state, face, random);
    }

    @Override
    public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }

    /**
     * Keeps this wrapper when the wrapped model returns itself from the transform.
     */
    @Override
    public BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean applyLeftHandTransform) {
        BakedModel applied = originalModel.applyTransform(context, poseStack, applyLeftHandTransform);
        return applied == originalModel ? this : applied;
    }

    @Override
    public List<BakedModel> getRenderPasses(ItemStack itemStack, boolean fabulous) {
        List<BakedModel> passes = originalModel.getRenderPasses(itemStack, fabulous);
        // A single pass of the wrapped model is replaced by this wrapper.
        return passes.size() == 1 && passes.get(0) == originalModel ? List.of(this) : passes;
    }
}
