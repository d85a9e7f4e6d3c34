/*
 * Draws a blood coat over a living entity after its normal model, either for the live entity or
 * for a ragdoll part that SableRenderContext reports as being rendered. Stains come from the part
 * or from ClientBlood and are turned into a cached texture by BloodMaterials.coat. The body model
 * is then drawn again, slightly enlarged, with that texture. For humanoid parent models it also
 * poses the baked player armour models like the body and draws a second coat over each worn armour
 * piece, masked by that armour's textures. All drawing happens between one push and one pop of the
 * pose stack.
 */
package dev.elrerel.hematic.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elrerel.hematic.HematicConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.ClientHooks;

public final class BloodLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    /**
     * Armour model for leg pieces; it and outer are null when the parent model is not humanoid,
     * which turns off the armour pass in render.
     */
    private final HumanoidModel<T> inner;
    private final HumanoidModel<T> outer;

    @SuppressWarnings("unchecked")
    public BloodLayer(LivingEntityRenderer<T, M> parent, EntityModelSet models) {
        super(parent);
        // Checked once at construction, so the armour models are baked only for renderers whose
        // model is humanoid.
        if (parent.getModel() instanceof HumanoidModel<?>) {
            this.inner = new HumanoidModel<>(models.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR));
            this.outer = new HumanoidModel<>(models.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR));
        } else {
            this.inner = null;
            this.outer = null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick, float bob, float yaw, float pitch) {
        // Nothing is drawn while the client toggle or either config switch is off, or for
        // invisible entities.
        if (!ClientBlood.visible || !HematicConfig.VISIBLE.get() || !HematicConfig.COATINGS.get() || entity.isInvisible()) return;
        // A ragdoll part being rendered supplies its own stains, model and texture.
        SableRenderContext.Part part = SableRenderContext.current();
        byte[] stains = part != null ? part.regions() : ClientBlood.regions(entity);
        // Stains must be exactly 24 bytes long, and empty looks only at the first eight, so a set
        // whose first eight bytes are all zero draws nothing.
        if (stains == null || stains.length != 24 || empty(stains)) return;

        EntityModel<? extends Entity> source = part != null && part.model() != null
                ? part.model() : getParentModel();
        ResourceLocation texture = part != null && part.texture() != null ? part.texture() : getTextureLocation(entity);
        // Only humanoid models with a vanilla texture get the humanoid layout.
        UUID owner = part == null ? entity.getUUID() : part.owner();
        // The owner's UUID seeds the coat stencil while identity keys the cached texture. Two
        // ragdoll parts of one owner with different material UUIDs therefore share a pattern but
        // get separate textures; for the live entity both are its own UUID.
        UUID identity = part == null ? owner : part.material();
        BloodMaterials.Material body = BloodMaterials.coat(identity, owner, stains,
                source instanceof HumanoidModel<?> && texture.getNamespace().equals("minecraft"),
                CoatMasks.body(entity, texture),
                part == null ? entity.getBbWidth() : part.width(), part == null ? entity.getBbHeight() : part.height());

        // Everything up to the matching pop, armour coats included, is drawn under the enlarged
        // scale, and the pop keeps that scale from reaching later layers.
        pose.pushPose();
        // Nudged out so it never fights the skin at the same depth.
        pose.scale(1.003F, 1.003F, 1.003F);
        source.renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(body.baseId)),
                light, OverlayTexture.NO_OVERLAY);

        // Worn armour pieces get their own coat, drawn on the armour models posed like the body.
        if (inner != null && source instanceof HumanoidModel<?> rawSource) {
            HumanoidModel<T> humanoid = (HumanoidModel<T>) rawSource;
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = entity.getItemBySlot(slot);
                // Skips empty or non-armour stacks, slots that are not humanoid armour slots, and
                // armour whose own slot differs from the one it sits in.
                if (!(stack.getItem() instanceof ArmorItem armor) || slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR || armor.getEquipmentSlot() != slot)
                    continue;
                // Legs use the inner armour model, as vanilla armour does; head, chest and feet
                // use the outer one.
                HumanoidModel<T> model = slot == EquipmentSlot.LEGS ? inner : outer;
                // The armour model takes the body's current pose first, then all its parts are
                // hidden so only those covered by this slot are shown again.
                humanoid.copyPropertiesTo(model);
                model.setAllVisible(false);
                switch (slot) {
                    case HEAD -> {
                        model.head.visible = true;
                        model.hat.visible = true;
                    }
                    case CHEST -> {
                        model.body.visible = true;
                        model.leftArm.visible = true;
                        model.rightArm.visible = true;
                    }
                    case LEGS -> {
                        model.body.visible = true;
                        model.leftLeg.visible = true;
                        model.rightLeg.visible = true;
                    }
                    case FEET -> {
                        model.leftLeg.visible = true;
                        model.rightLeg.visible = true;
                    }
                    default -> {
                    }
                }
                // One texture per layer of the armour material; CoatMasks.of builds the coverage
                // mask for this coat from them.
                List<ResourceLocation> textures = new ArrayList<>();
                for (ArmorMaterial.Layer layer : armor.getMaterial().value().layers())
                    textures.add(ClientHooks.getArmorTexture(entity, stack, layer, slot == EquipmentSlot.LEGS, slot));
                // Region 0 keeps head and hat, 1 the body, 2 the right arm, 3 the left arm, 4 the
                // right leg and 5 the left leg. For example, region 2 with a chest piece leaves
                // only the right arm visible, and region 4 with a helmet leaves nothing.
                if (part != null && part.player()) {
                    // Only the armour over this ragdoll part is drawn.
                    model.head.visible &= part.region() == 0;
                    model.hat.visible &= part.region() == 0;
                    model.body.visible &= part.region() == 1;
                    model.leftArm.visible &= part.region() == 3;
                    model.rightArm.visible &= part.region() == 2;
                    model.leftLeg.visible &= part.region() == 5;
                    model.rightLeg.visible &= part.region() == 4;
                }
                // Armour coats always use the humanoid layout and the default 0.6 by 1.8 size,
                // whatever the part or entity box.
                BloodMaterials.Material plate = BloodMaterials.coat(identity, owner, stains, true, CoatMasks.of(textures), 0.6F, 1.8F);
                model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(plate.baseId)),
                        light, OverlayTexture.NO_OVERLAY);
            }
        }
        pose.popPose();
    }

    /**
     * Returns true when the first eight bytes, or the whole array if it is shorter, are zero;
     * later bytes are ignored, and a zero-length array counts as empty.
     */
    public static boolean empty(byte[] regions) {
        for (int i = 0; i < Math.min(8, regions.length); i++)
            if (regions[i] != 0) return false;
        return true;
    }
}
