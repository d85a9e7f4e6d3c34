// Stand-in for Minecraft's HumanoidModel: head, hat, body, two arms and two legs, not the real class.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        head = root.getChild("head");
        hat = root.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    /**
     * The humanoid parts, every box grown by inflate: head 8×8×8 with a hat grown by half a pixel
     * more, body 8×12×4, arms and legs 4×12×4. On a 64×32 texture the left limbs mirror the right
     * ones; on 64×64 they have their own places.
     */
    public static Map<String, ModelPart> createMesh(float inflate, int texHeight) {
        // Mirroring here depends on the texture height, but the game's humanoid mesh always
        // mirrors the left arm and leg from the right ones, on 64×64 textures too; only its player
        // model gives them their own places.
        boolean mirror = texHeight == 32;
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", part(box(0, 0, -4, -8, -4, 8, 8, 8, inflate, false, texHeight), 0, 0));
        parts.put("hat", part(box(32, 0, -4, -8, -4, 8, 8, 8, inflate + 0.5F, false, texHeight), 0, 0));
        parts.put("body", part(box(16, 16, -4, 0, -2, 8, 12, 4, inflate, false, texHeight), 0, 0));
        parts.put("right_arm", part(box(40, 16, -3, -2, -2, 4, 12, 4, inflate, false, texHeight), -5, 2));
        parts.put("left_arm", part(mirror ? box(40, 16, -1, -2, -2, 4, 12, 4, inflate, true, texHeight)
                : box(32, 48, -1, -2, -2, 4, 12, 4, inflate, false, texHeight), 5, 2));
        parts.put("right_leg", part(box(0, 16, -2, 0, -2, 4, 12, 4, inflate, false, texHeight), -2, 12));
        parts.put("left_leg", part(mirror ? box(0, 16, -2, 0, -2, 4, 12, 4, inflate, true, texHeight)
                : box(16, 48, -2, 0, -2, 4, 12, 4, inflate, false, texHeight), 2, 12));
        return parts;
    }

    protected static ModelPart.Cube box(int u, int v, float x, float y, float z, float w, float h, float d, float inflate,
            boolean mirror, int texHeight) {
        return new ModelPart.Cube(u, v, x, y, z, w, h, d, inflate, mirror, 64, texHeight);
    }

    protected static ModelPart part(ModelPart.Cube cube, float x, float y) {
        ModelPart part = new ModelPart(List.of(cube), Map.of());
        part.setPos(x, y, 0);
        return part;
    }

    /** The head follows the look; arms and legs swing against each other as the limbs move. */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.setRotation(headPitch * Mth.DEG_TO_RAD, netHeadYaw * Mth.DEG_TO_RAD, 0);
        // Only the head and one plain limb swing are posed here, with the same amplitude for arms
        // and legs, and riding, young and attackTime are ignored; the game's humanoid swings
        // faster and harder and bends its limbs for riding, crouching and attacking.
        float swing = Mth.cos(limbSwing * 0.6F) * limbSwingAmount;
        rightArm.setRotation(-swing, 0, 0);
        leftArm.setRotation(swing, 0, 0);
        rightLeg.setRotation(swing, 0, 0);
        leftLeg.setRotation(-swing, 0, 0);
        hat.copyFrom(head);
    }

    public void copyPropertiesTo(HumanoidModel<T> other) {
        super.copyPropertiesTo(other);
        other.head.copyFrom(head);
        other.hat.copyFrom(hat);
        other.body.copyFrom(body);
        other.rightArm.copyFrom(rightArm);
        other.leftArm.copyFrom(leftArm);
        other.rightLeg.copyFrom(rightLeg);
        other.leftLeg.copyFrom(leftLeg);
    }

    public void setAllVisible(boolean visible) {
        for (ModelPart part : parts()) part.visible = visible;
    }

    protected List<ModelPart> parts() {
        return List.of(head, hat, body, rightArm, leftArm, rightLeg, leftLeg);
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        // Every part draws at full size here even when young is set, whereas the game's humanoid
        // shrinks a young model's body.
        for (ModelPart part : parts()) part.render(pose, out, light, overlay, color);
    }
}
