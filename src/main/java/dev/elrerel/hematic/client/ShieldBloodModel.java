/*
 * Adds blood decals to item models. wrap puts an override layer around a baked model: when client
 * blood display and item stains are on and the stack has a nonzero WeaponBlood stage, the resolved
 * model is swapped for a stained copy. Factory caches one stained copy per original model, stage
 * and pigment. Stained builds each copy once by adding small tinted quads over the largest opaque
 * faces of the original. The static helpers read each quad's packed vertex ints to measure faces,
 * test texture opacity and lay out decals.
 */
package dev.elrerel.hematic.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.WeaponBlood;
import dev.elrerel.hematic.core.FluidPalette;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class ShieldBloodModel {
    /**
     * Caps how many distinct original models one Factory will stain; once the cap is reached, new
     * originals are returned unstained.
     */
    private static final int MAX_MODELS = 64;
    /**
     * Only this many of the largest faces, ranked by area, can receive decals.
     */
    private static final int MAX_FACES = 8;
    /**
     * Upper bound on decal quads added to one stained model across all its faces.
     */
    private static final int MAX_PATCHES = 32;

    /**
     * Custom-renderer models are returned untouched. Every other model gets its own Factory, so
     * stained copies are cached per wrapped model.
     */
    public static BakedModel wrap(BakedModel base) {
        if (base.isCustomRenderer()) return base;
        Factory factory = new Factory();
        return new BakedModelWrapper<>(base) {
            private final ItemOverrides overrides = new ItemOverrides() {
                @Override
                public BakedModel resolve(BakedModel model, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
                    // Base overrides run first so item-property variants keep working; a null
                    // result falls back to the base model.
                    BakedModel resolved = base.getOverrides().resolve(base, stack, level, entity, seed);
                    if (resolved == null) resolved = base;
                    // Stage 0 means no stain, and it is forced whenever any of the three display
                    // switches is off.
                    int stage = ClientBlood.visible && HematicConfig.VISIBLE.get() && HematicConfig.ITEM_STAINS.get()
                            ? WeaponBlood.stage(stack) : 0;
                    return stage == 0 ? resolved
                            : factory.stained(resolved, stage, FluidPalette.of(WeaponBlood.pigment(stack)).ordinal());
                }
            };

            @Override
            public ItemOverrides getOverrides() {
                return overrides;
            }
        };
    }

    private static final class Factory {
        /**
         * Keyed by the identity of the original model. Each array holds FluidPalette.COUNT * 3
         * lazily built variants, one per pigment and stage.
         */
        final IdentityHashMap<BakedModel, BakedModel[]> variants = new IdentityHashMap<>();

        /**
         * Only SimpleBakedModel originals are stained. The slot is pigment * 3 + stage - 1, so
         * pigment 2 at stage 3 uses slot 8; the stage must lie in 1..3 to stay inside its
         * pigment's block.
         */
        BakedModel stained(BakedModel original, int stage, int pigment) {
            if (!(original instanceof SimpleBakedModel) || original.isCustomRenderer()) return original;
            BakedModel[] cached = variants.get(original);
            if (cached == null) {
                if (variants.size() >= MAX_MODELS) return original;
                cached = new BakedModel[FluidPalette.COUNT * 3];
                variants.put(original, cached);
            }
            int slot = pigment * 3 + stage - 1;
            if (cached[slot] == null) cached[slot] = new Stained(original, this, stage, pigment);
            return cached[slot];
        }
    }

    /**
     * A quad together with the list slot it came from (0 for unculled, 1-6 per Direction) and its
     * area, used to rank faces.
     */
    private record Face(int side, BakedQuad quad, double area) {
    }

    private static final class Stained extends BakedModelWrapper<BakedModel> {
        final Factory factory;
        final int stage;
        final int pigment;
        final List<List<BakedQuad>> quads;

        /**
         * Copies the original's quads for all seven slots, using a fixed-seed random so the result
         * repeats. It then appends 1, 3 or 4 decals (stage 1, 2 or higher) to each of the largest
         * faces until MAX_PATCHES is reached. Each decal goes into its face's slot so it is culled
         * along with that face.
         */
        Stained(BakedModel original, Factory factory, int stage, int pigment) {
            super(original);
            this.factory = factory;
            this.stage = stage;
            this.pigment = pigment;
            List<List<BakedQuad>> lists = new ArrayList<>(7);
            List<Face> faces = new ArrayList<>();
            for (int side = 0; side < 7; side++) {
                List<BakedQuad> base = original.getQuads(null, direction(side), RandomSource.create(0L));
                lists.add(new ArrayList<>(base));
                for (BakedQuad quad : base) {
                    double area = area(quad);
                    // Faces of area .006 or less, including those scored 0, are skipped, and at
                    // most 256 faces are collected.
                    if (area > .006 && faces.size() < 256) faces.add(new Face(side, quad, area));
                }
            }
            faces.sort(Comparator.comparingDouble(Face::area).reversed());
            // Every decal uses the white concrete sprite from the block atlas and gets its colour
            // only from the vertex colour.
            TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(
                    ResourceLocation.withDefaultNamespace("block/white_concrete"));
            int count = 0;
            for (int f = 0; f < Math.min(MAX_FACES, faces.size()); f++) {
                Face face = faces.get(f);
                for (int patch = 0; patch < (stage == 1 ? 1 : stage == 2 ? 3 : 4) && count < MAX_PATCHES; patch++) {
                    BakedQuad decal = patch(face.quad(), sprite, stage, pigment, patch);
                    if (decal != null) {
                        lists.get(face.side()).add(decal);
                        count++;
                    }
                }
            }
            // The lists become unmodifiable once built, so getQuads can hand them out directly.
            quads = lists.stream().map(List::copyOf).toList();
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            // Index 0 holds the unculled quads and Direction ordinal + 1 holds the rest, mirroring
            // direction().
            return quads.get(side == null ? 0 : side.ordinal() + 1);
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType type) {
            // Model data and render type are ignored, so every request gets the same lists.
            return getQuads(state, side, random);
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean left) {
            // If the transform returns the original, this stained model is kept. A different model
            // is stained through the same factory with the same stage and pigment, reusing its
            // cache.
            BakedModel transformed = originalModel.applyTransform(context, pose, left);
            return transformed == originalModel ? this : factory.stained(transformed, stage, pigment);
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            // A render pass equal to the original is replaced by this model; any other pass gets
            // its own stained variant.
            return originalModel.getRenderPasses(stack, fabulous).stream()
                    .map(pass -> pass == originalModel ? this : factory.stained(pass, stage, pigment)).toList();
        }
    }

    private static Direction direction(int side) {
        // Side 0 maps to null (unculled), and sides 1-6 map to Direction.values() in order.
        return side == 0 ? null : Direction.values()[side - 1];
    }

    private static double value(int[] data, int vertex, int component) {
        // Vertex data holds 8 ints per vertex, stored as float bits; components 0-2 are the
        // position and 4-5 the texture UV.
        return Float.intBitsToFloat(data[vertex * 8 + component]);
    }

    /**
     * Cross product of the edges from vertex 0 to vertex 1 and from vertex 0 to vertex 3. Its
     * length is the area of the parallelogram those edges span.
     */
    private static double[] normal(int[] data) {
        double ax = value(data, 1, 0) - value(data, 0, 0);
        double ay = value(data, 1, 1) - value(data, 0, 1);
        double az = value(data, 1, 2) - value(data, 0, 2);
        double bx = value(data, 3, 0) - value(data, 0, 0);
        double by = value(data, 3, 1) - value(data, 0, 1);
        double bz = value(data, 3, 2) - value(data, 0, 2);
        return new double[]{ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx};
    }

    private static double area(BakedQuad quad) {
        int[] data = quad.getVertices();
        // A quad that is not 4 vertices of 8 ints, or that has any coordinate not finite or beyond
        // 8, scores area 0.
        if (data.length != 32) return 0;
        for (int vertex = 0; vertex < 4; vertex++) {
            for (int component = 0; component < 3; component++) {
                double p = value(data, vertex, component);
                if (!Double.isFinite(p) || Math.abs(p) > 8) return 0;
            }
        }
        double[] n = normal(data);
        return Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
    }

    /**
     * Bilinear blend with vertex 0 at (u 0, v 0), vertex 1 at (0, 1), vertex 2 at (1, 1) and
     * vertex 3 at (1, 0). So u runs from vertex 0 toward 3 and v from 0 toward 1; u .5, v .5 gives
     * the average of all four.
     */
    private static double interpolate(int[] data, int component, double u, double v) {
        return value(data, 0, component) * (1 - u) * (1 - v) + value(data, 1, component) * (1 - u) * v
                + value(data, 2, component) * u * v + value(data, 3, component) * u * (1 - v);
    }

    /**
     * Straight-line distance from vertex 0 to the given vertex.
     */
    private static double length(int[] data, int vertex) {
        double sum = 0;
        for (int c = 0; c < 3; c++) {
            double d = value(data, vertex, c) - value(data, 0, c);
            sum += d * d;
        }
        return Math.sqrt(sum);
    }

    /**
     * Samples a 3 by 3 grid over the rectangle u0..u1, v0..v1 of the quad. Each point's texture UV
     * is mapped to a pixel of the quad's own sprite, clamped to its edges. Any transparent sample
     * in frame 0 rejects the rectangle, so decals are not placed over cut-out pixels.
     */
    private static boolean opaque(BakedQuad quad, double u0, double v0, double u1, double v1) {
        TextureAtlasSprite sprite = quad.getSprite();
        SpriteContents contents = sprite.contents();
        double spanU = sprite.getU1() - sprite.getU0();
        double spanV = sprite.getV1() - sprite.getV0();
        // A sprite with no UV span cannot be sampled, so the area counts as not opaque.
        if (spanU <= 0 || spanV <= 0) return false;
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                double u = interpolate(quad.getVertices(), 4, u0 + (u1 - u0) * x / 2, v0 + (v1 - v0) * y / 2);
                double v = interpolate(quad.getVertices(), 5, u0 + (u1 - u0) * x / 2, v0 + (v1 - v0) * y / 2);
                int px = (int) ((u - sprite.getU0()) / spanU * contents.width());
                int py = (int) ((v - sprite.getV0()) / spanV * contents.height());
                px = Math.max(0, Math.min(contents.width() - 1, px));
                py = Math.max(0, Math.min(contents.height() - 1, py));
                if (contents.isTransparent(0, px, py)) return false;
            }
        }
        return true;
    }

    private static BakedQuad patch(BakedQuad face, TextureAtlasSprite sprite, int stage, int pigment, int index) {
        int[] source = face.getVertices();
        // Edge lengths scale the decal so it keeps roughly the same model-space size on large and
        // small faces. Faces with either edge under .06 get no decal.
        double edgeU = length(source, 3);
        double edgeV = length(source, 1);
        if (edgeU < .06 || edgeV < .06) return null;
        // Fixed centre positions for up to four patches; index picks one u and one v.
        double[] us = {.34, .65, .51, .44};
        double[] vs = {.42, .57, .74, .23};
        // Example: stage 2 gives a width of .069. On a face with unit edges, halfU is .0345, and
        // halfV is .0345 for even indices or .0552 for odd ones, so odd patches are taller. The
        // halves cap at .16 and .18.
        double width = .045 + stage * .012;
        double halfU = Math.min(.16, width / edgeU * .5);
        double halfV = Math.min(.18, width / edgeV * (index % 2 == 0 ? .5 : .8));
        double u0 = us[index] - halfU;
        double u1 = us[index] + halfU;
        double v0 = vs[index] - halfV;
        double v1 = vs[index] + halfV;
        if (!opaque(face, u0, v0, u1, v1)) return null;
        double[] n = normal(source);
        double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        // A zero-length normal gives no direction for the offset.
        if (len < 1e-6) return null;
        Direction direction = face.getDirection();
        // The winding normal may point against the face direction. The sign flips it so the .0005
        // offset moves the decal toward the face's direction, off the face itself.
        double sign = n[0] * direction.getStepX() + n[1] * direction.getStepY() + n[2] * direction.getStepZ() < 0 ? -1 : 1;
        int rgb = FluidPalette.of(pigment).rgb;
        // Vertex colours are stored as ABGR, so red and blue are swapped.
        int color = 255 << 24 | rgb >> 16 & 255 | rgb & 65280 | (rgb & 255) << 16;
        // Cloning keeps the remaining ints of each vertex from the face; only position, colour and
        // UV are rewritten.
        int[] result = source.clone();
        // The corners follow interpolate's layout, so the decal keeps the face's winding. Vertices
        // 0 and 1 take the sprite's U0 and 2 and 3 take U1, while 0 and 3 take V0, so the whole
        // sprite is covered.
        double[] u = {u0, u0, u1, u1};
        double[] v = {v0, v1, v1, v0};
        for (int vertex = 0; vertex < 4; vertex++) {
            int at = vertex * 8;
            for (int component = 0; component < 3; component++) {
                result[at + component] = Float.floatToRawIntBits((float) (interpolate(source, component, u[vertex], v[vertex])
                        + n[component] / len * .0005 * sign));
            }
            result[at + 3] = color;
            result[at + 4] = Float.floatToRawIntBits(vertex < 2 ? sprite.getU0() : sprite.getU1());
            result[at + 5] = Float.floatToRawIntBits(vertex == 0 || vertex == 3 ? sprite.getV0() : sprite.getV1());
        }
        // Tint index -1 leaves the decal untinted by item colour handlers; its direction and
        // shading follow the face.
        return new BakedQuad(result, -1, face.getDirection(), sprite, face.isShade());
    }

    private ShieldBloodModel() {
    }
}
