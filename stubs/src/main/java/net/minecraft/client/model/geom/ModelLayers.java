// Stand-in for Minecraft's ModelLayers: the model layers the host's renderers and the mod bake.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    /**
     * Only these layers are defined here; the game's ModelLayers names many more.
     */
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = create("player", "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = create("player", "outer_armor");
    public static final ModelLayerLocation ZOMBIE = main("zombie");
    public static final ModelLayerLocation ZOMBIE_VILLAGER = main("zombie_villager");
    public static final ModelLayerLocation SKELETON = main("skeleton");
    public static final ModelLayerLocation PIGLIN = main("piglin");
    public static final ModelLayerLocation ENDERMAN = main("enderman");
    public static final ModelLayerLocation SLIME = main("slime");
    public static final ModelLayerLocation MAGMA_CUBE = main("magma_cube");
    public static final ModelLayerLocation ENDERMITE = main("endermite");
    public static final ModelLayerLocation SPIDER = main("spider");
    public static final ModelLayerLocation SILVERFISH = main("silverfish");
    public static final ModelLayerLocation BLAZE = main("blaze");
    public static final ModelLayerLocation GHAST = main("ghast");
    public static final ModelLayerLocation IRON_GOLEM = main("iron_golem");

    private ModelLayers() {
    }

    private static ModelLayerLocation main(String model) {
        return create(model, "main");
    }

    private static ModelLayerLocation create(String model, String layer) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(model), layer);
    }
}
