// Stand-in for Sable Player Ragdoll's player part renderer: draws a part with a player model, not the real class.
package dev.leo.sableplayerragdoll.neoforge.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws a player ragdoll part as its piece of a player model of the renderer's own, with the skin
 * of the part's player, centred on the block; then the player renderer's layers over it.
 */
public class RagdollPartBlockEntityRenderer implements BlockEntityRenderer<RagdollPartBlockEntity> {
    private final Map<Boolean, PlayerModel<AbstractClientPlayer>> models = new HashMap<>();
    /** The model bound for the part being drawn, only its piece shown. */
    private PlayerModel<?> model;
    /** The skin bound for the part being drawn. */
    private ResourceLocation currentTexture;

    @Override
    public void render(RagdollPartBlockEntity block, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Minecraft minecraft = Minecraft.getInstance();
        AbstractClientPlayer instance = instance(minecraft.level, block.skinProfile());
        PlayerSkin skin = instance.getSkin();
        PlayerModel<AbstractClientPlayer> bound = models.computeIfAbsent(skin.model() == PlayerSkin.Model.SLIM,
                slim -> new PlayerModel<>(minecraft.getEntityModels().bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim));
        model = bound;
        currentTexture = skin.texture();
        bound.setAllVisible(false);
        for (ModelPart piece : pieces(bound, block.bodyPart())) {
            piece.visible = true;
            piece.setPos(0, 0, 0);
        }
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        pose.scale(-1, -1, 1);
        bound.renderToBuffer(pose, buffers.getBuffer(bound.renderType(currentTexture)), light, overlay);
        renderLayers(block, block.bodyPart(), instance, pose, buffers, light, partialTick);
        pose.popPose();
    }

    /** Each layer of the player renderer, drawn for the part's player. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void renderLayers(RagdollPartBlockEntity block, RagdollPartBlockEntity.BodyPart part, LivingEntity instance, PoseStack pose,
            MultiBufferSource buffers, int light, float partialTick) {
        if (!(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(instance) instanceof LivingEntityRenderer<?, ?> renderer)) return;
        for (RenderLayer layer : RagdollClient.layers(renderer))
            layer.render(pose, buffers, light, instance, 0, 0, partialTick, instance.tickCount + partialTick, 0, 0);
    }

    /** The part's player as this client knows it, or one made for its profile. */
    private static AbstractClientPlayer instance(ClientLevel level, GameProfile profile) {
        for (Entity e : level.getAllEntities())
            if (e instanceof AbstractClientPlayer player && player.getUUID().equals(profile.getId())) return player;
        RemotePlayer player = new RemotePlayer(level, profile.getName());
        if (profile.getId() != null) player.setUUID(profile.getId());
        return player;
    }

    private static List<ModelPart> pieces(PlayerModel<?> model, RagdollPartBlockEntity.BodyPart part) {
        return switch (part) {
            case HEAD -> List.of(model.head, model.hat);
            case TORSO -> List.of(model.body, model.jacket);
            case LEFT_ARM -> List.of(model.leftArm, model.leftSleeve);
            case RIGHT_ARM -> List.of(model.rightArm, model.rightSleeve);
            case LEFT_LEG -> List.of(model.leftLeg, model.leftPants);
            case RIGHT_LEG -> List.of(model.rightLeg, model.rightPants);
        };
    }
}
