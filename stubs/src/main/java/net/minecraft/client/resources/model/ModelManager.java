// Stand-in for Minecraft's ModelManager: the baked models by location and the texture atlases, not the real class.
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import standin.ModelBaker;

/**
 * Holds the baked models by location ({@link #getModels()}); a location with no model gets the
 * missing model, a cube with the missing texture.
 */
public class ModelManager {
    private final TextureManager textures;
    private final Map<ModelResourceLocation, BakedModel> bakedRegistry = new LinkedHashMap<>();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private BakedModel missingModel;

    public ModelManager(TextureManager textures) {
        this.textures = textures;
    }

    /**
     * Bakes every item's inventory model (the file item/<path> of its id) and each additional
     * location (ModelEvent.RegisterAdditional, the file named by its id) into {@link #getModels()},
     * sprites taken from the block atlas.
     */
    public void bake(ResourceManager resources, Set<ModelResourceLocation> additional) {
        ModelBaker baker = new ModelBaker(resources, getAtlas(InventoryMenu.BLOCK_ATLAS), getMissingModel());
        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            bakedRegistry.put(ModelResourceLocation.inventory(id), baker.bake(id.withPrefix("item/")));
        }
        for (ModelResourceLocation location : additional) bakedRegistry.put(location, baker.bake(location.id()));
    }

    /** The baked models by location, for the host to fill and to hand to ModelEvent.ModifyBakingResult. */
    public Map<ModelResourceLocation, BakedModel> getModels() {
        return bakedRegistry;
    }

    public BakedModel getModel(ModelResourceLocation location) {
        BakedModel model = bakedRegistry.get(location);
        return model != null ? model : getMissingModel();
    }

    /** The item's inventory model. */
    public BakedModel getItemModel(ItemStack stack) {
        return getModel(ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(stack.getItem())));
    }

    /**
     * The atlas under that location (e.g. InventoryMenu.BLOCK_ATLAS): the one registered with the
     * texture manager, or a new one registered there on first use.
     */
    public TextureAtlas getAtlas(ResourceLocation location) {
        return atlases.computeIfAbsent(location, l -> {
            // Minecraft's ModelManager only hands out atlases built at resource reload; creating
            // and registering one on first request is this stub's own behaviour.
            if (textures.getTexture(l) instanceof TextureAtlas registered) return registered;
            TextureAtlas atlas = new TextureAtlas(l);
            textures.register(l, atlas);
            return atlas;
        });
    }

    public BakedModel getMissingModel() {
        if (missingModel == null) {
            TextureAtlasSprite sprite = getAtlas(InventoryMenu.BLOCK_ATLAS).getSprite(ResourceLocation.withDefaultNamespace("missingno"));
            Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
            for (Direction side : Direction.values()) faces.put(side, List.of(cubeFace(side, sprite)));
            missingModel = new SimpleBakedModel(List.of(), faces, ItemOverrides.EMPTY);
        }
        return missingModel;
    }

    /** The side of the unit cube, counter-clockwise from outside, covered by the whole sprite. */
    private static BakedQuad cubeFace(Direction side, TextureAtlasSprite sprite) {
        int[] data = new int[32];
        int nx = side.getStepX(), ny = side.getStepY(), nz = side.getStepZ();
        // Two axes across the face, chosen so that right × up points out of it.
        int[] up = ny != 0 ? new int[] {0, 0, -ny} : new int[] {0, 1, 0};
        int[] right = {up[1] * nz - up[2] * ny, up[2] * nx - up[0] * nz, up[0] * ny - up[1] * nx};
        float[][] corners = {{-1, 1}, {-1, -1}, {1, -1}, {1, 1}};
        for (int i = 0; i < 4; i++) {
            float a = corners[i][0], b = corners[i][1];
            int at = i * 8;
            data[at] = Float.floatToRawIntBits(0.5F + 0.5F * (nx + a * right[0] + b * up[0]));
            data[at + 1] = Float.floatToRawIntBits(0.5F + 0.5F * (ny + a * right[1] + b * up[1]));
            data[at + 2] = Float.floatToRawIntBits(0.5F + 0.5F * (nz + a * right[2] + b * up[2]));
            data[at + 3] = -1;
            data[at + 4] = Float.floatToRawIntBits(a < 0 ? sprite.getU0() : sprite.getU1());
            data[at + 5] = Float.floatToRawIntBits(b > 0 ? sprite.getV0() : sprite.getV1());
            data[at + 7] = (nx * 127) & 0xFF | ((ny * 127) & 0xFF) << 8 | ((nz * 127) & 0xFF) << 16;
        }
        return new BakedQuad(data, -1, side, sprite, true);
    }
}
