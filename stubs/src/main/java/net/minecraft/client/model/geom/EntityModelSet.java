// Stand-in for Minecraft's EntityModelSet: bakes a fresh part tree for each model layer the host knows.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.QuadrupedModel;

public class EntityModelSet {
    private final Map<ModelLayerLocation, Supplier<Map<String, ModelPart>>> layers = new HashMap<>();

    /**
     * Humanoid mobs on 64×64 textures (skeleton and enderman on 64×32), armour on 64×32 grown by
     * half a pixel (inner) and one pixel (outer), and the other mobs as a plain body on legs sized
     * like their bounding box.
     */
    public EntityModelSet() {
        // Only these layers exist here, and each is built into the map when the set is made; the
        // game fills its set from every layer definition on resource reload and gives endermen,
        // spiders, slimes and the rest their own shapes.
        layers.put(ModelLayers.PLAYER, () -> PlayerModel.createMesh(0, false));
        layers.put(ModelLayers.PLAYER_SLIM, () -> PlayerModel.createMesh(0, true));
        layers.put(ModelLayers.PLAYER_INNER_ARMOR, () -> HumanoidModel.createMesh(0.5F, 32));
        layers.put(ModelLayers.PLAYER_OUTER_ARMOR, () -> HumanoidModel.createMesh(1.0F, 32));
        layers.put(ModelLayers.ZOMBIE, () -> HumanoidModel.createMesh(0, 64));
        layers.put(ModelLayers.ZOMBIE_VILLAGER, () -> HumanoidModel.createMesh(0, 64));
        layers.put(ModelLayers.PIGLIN, () -> HumanoidModel.createMesh(0, 64));
        layers.put(ModelLayers.SKELETON, () -> HumanoidModel.createMesh(0, 32));
        layers.put(ModelLayers.ENDERMAN, () -> HumanoidModel.createMesh(0, 32));
        layers.put(ModelLayers.SLIME, () -> QuadrupedModel.createBody(8, 8, 0));
        layers.put(ModelLayers.MAGMA_CUBE, () -> QuadrupedModel.createBody(8, 8, 0));
        layers.put(ModelLayers.ENDERMITE, () -> QuadrupedModel.createBody(6, 4, 1));
        layers.put(ModelLayers.SILVERFISH, () -> QuadrupedModel.createBody(6, 4, 1));
        layers.put(ModelLayers.SPIDER, () -> QuadrupedModel.createBody(16, 14, 8));
        layers.put(ModelLayers.BLAZE, () -> QuadrupedModel.createBody(8, 28, 16));
        layers.put(ModelLayers.GHAST, () -> QuadrupedModel.createBody(16, 24, 8));
        layers.put(ModelLayers.IRON_GOLEM, () -> QuadrupedModel.createBody(20, 42, 16));
    }

    /** A new root part holding the layer's parts; an unknown layer is an error, as in the game. */
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        Supplier<Map<String, ModelPart>> parts = layers.get(layer);
        if (parts == null) throw new IllegalArgumentException("No model for layer " + layer);
        return new ModelPart(List.of(), parts.get());
    }
}
