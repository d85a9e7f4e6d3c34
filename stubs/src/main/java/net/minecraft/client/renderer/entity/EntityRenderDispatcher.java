// Stand-in for Minecraft's EntityRenderDispatcher: the renderer of each entity type and player skin, and the entity draw.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.QuadrupedModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Living mobs get a humanoid or a plain body-on-legs model with their texture; players get the wide
 * or slim player renderer by their skin. Arrows and tridents have no renderer here and aren't
 * drawn. The host posts EntityRenderersEvent.AddLayers with {@link #renderers()} and
 * {@link #playerRenderers()} once this is built.
 */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
    private final Map<PlayerSkin.Model, EntityRenderer<?>> playerRenderers = new EnumMap<>(PlayerSkin.Model.class);
    private final EntityModelSet entityModels;

    public EntityRenderDispatcher(EntityModelSet entityModels) {
        this.entityModels = entityModels;
        // The game builds its renderers for every entity type when resources reload; this one
        // builds a fixed set once, here in the constructor.
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, entityModels);
        renderers.put(EntityType.ZOMBIE, humanoid(context, ModelLayers.ZOMBIE, "zombie/zombie"));
        renderers.put(EntityType.ZOMBIE_VILLAGER, humanoid(context, ModelLayers.ZOMBIE_VILLAGER, "zombie_villager/zombie_villager"));
        renderers.put(EntityType.SKELETON, humanoid(context, ModelLayers.SKELETON, "skeleton/skeleton"));
        renderers.put(EntityType.PIGLIN, humanoid(context, ModelLayers.PIGLIN, "piglin/piglin"));
        renderers.put(EntityType.ENDERMAN, humanoid(context, ModelLayers.ENDERMAN, "enderman/enderman"));
        renderers.put(EntityType.SLIME, quadruped(context, ModelLayers.SLIME, "slime/slime"));
        renderers.put(EntityType.MAGMA_CUBE, quadruped(context, ModelLayers.MAGMA_CUBE, "slime/magmacube"));
        renderers.put(EntityType.ENDERMITE, quadruped(context, ModelLayers.ENDERMITE, "endermite"));
        renderers.put(EntityType.SPIDER, quadruped(context, ModelLayers.SPIDER, "spider/spider"));
        renderers.put(EntityType.SILVERFISH, quadruped(context, ModelLayers.SILVERFISH, "silverfish"));
        renderers.put(EntityType.BLAZE, quadruped(context, ModelLayers.BLAZE, "blaze"));
        renderers.put(EntityType.GHAST, quadruped(context, ModelLayers.GHAST, "ghast/ghast"));
        renderers.put(EntityType.IRON_GOLEM, quadruped(context, ModelLayers.IRON_GOLEM, "iron_golem/iron_golem"));
        playerRenderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        playerRenderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
    }

    /**
     * The game gives each of these mobs its own model, renderer and layers, such as held items;
     * here each is a bare HumanoidModel with one fixed texture.
     */
    private static <T extends LivingEntity> EntityRenderer<T> humanoid(EntityRendererProvider.Context context, ModelLayerLocation layer,
            String texture) {
        ResourceLocation location = ResourceLocation.withDefaultNamespace("textures/entity/" + texture + ".png");
        return new LivingEntityRenderer<T, HumanoidModel<T>>(context, new HumanoidModel<>(context.bakeLayer(layer)), 0.5F) {
            @Override
            public ResourceLocation getTextureLocation(T entity) {
                return location;
            }
        };
    }

    private static <T extends LivingEntity> EntityRenderer<T> quadruped(EntityRendererProvider.Context context, ModelLayerLocation layer,
            String texture) {
        ResourceLocation location = ResourceLocation.withDefaultNamespace("textures/entity/" + texture + ".png");
        return new LivingEntityRenderer<T, QuadrupedModel<T>>(context, new QuadrupedModel<>(context.bakeLayer(layer)), 0.5F) {
            @Override
            public ResourceLocation getTextureLocation(T entity) {
                return location;
            }
        };
    }

    /** The renderer of each entity type. */
    public Map<EntityType<?>, EntityRenderer<?>> renderers() {
        return renderers;
    }

    /** The player renderer of each skin model. */
    public Map<PlayerSkin.Model, EntityRenderer<?>> playerRenderers() {
        return playerRenderers;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    /** The renderer for the entity: by skin model for a player, by type otherwise; null when none draws it. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) return (EntityRenderer<? super T>) playerRenderers.get(player.getSkin().model());
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        // A type with no renderer gets light 0 here, where the game has a renderer for every type.
        return renderer == null ? 0 : renderer.getPackedLightCoords(entity, partialTick);
    }

    /** Draws the entity with the pose moved to (x, y, z), its position relative to the camera. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        // Unlike the game's dispatcher, this one draws no render offset, fire, shadow or hitbox,
        // and gives no crash report for a failing renderer.
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        pose.pushPose();
        pose.translate(x, y, z);
        renderer.render(entity, rotationYaw, partialTick, pose, buffers, packedLight);
        pose.popPose();
    }
}
